package com.weldazo.android.molprime;

import android.content.Context;

import com.weldazo.android.mmdslib.datasheet.FileEntry;
import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data store instance.
 */

public final class MolPrimeDataStore extends Store
{
	/** Typed singleton instance. */
	
	public		static	MolPrimeDataStore	typedInstance = null;


	
	/**
	 * Constructor calls super.
	 * @param c an app context
	 */
	
	public MolPrimeDataStore(Context c) {
		super(c);
	}
	
	/**
	 * Folder holding dir.list and the .ds files.
	 */
	
	public final String getDataPath() {
		return dataDirectory;
	}
	
	/**
	 * Loads resource file, writes it out as current.ds and registers it as an entry.
	 */
	
	@Override
	protected final void createDefaults() {
		try {		
			// The raw resource is copied byte by byte into dataDirectory/current.ds.
			InputStream a = context.getResources().openRawResource(R.raw.current);
			String p = dataDirectory + "/current.ds";
			FileOutputStream r = new FileOutputStream(p);
	
			int i;
			while ((i = a.read()) >= 0) {
				r.write(i);
			}
			
			r.close();
			a.close();
			
			FileEntry f = new FileEntry(this);
			f.kind = 1;
			f.fileName = "current.ds";
			f.path = p;
			// The entry is registered only after a complete copy; an IOException partway through
			// leaves no entry.
			entries.add(f);
			
		} catch (IOException e) {
			GeometryUtil.logError("Data setup failed", e);
		}
	}
}
