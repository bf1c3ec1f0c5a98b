/*
 * Manages data-sheet table files in a "data" folder under the app's files directory, listed in
 * dir.list as "fileName,kindName" lines. The constructor creates the folder and reads the list. If
 * the list is empty, it calls createDefaults and writes the list. It then copies bundled template
 * resources, unless a template or user template entry exists. Entries cache their loaded Table and
 * title: loadTable reads a file once, and saveTable writes through GeometryUtil and counts saves.
 * The first scratch entry (kind 1) is the current table.
 */
package com.weldazo.android.mmdslib.datasheet;

import android.content.Context;

import com.weldazo.android.molprime.R;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Abstract class for Data Sheet stores. A Store implementation manages
 * a set of files containing Table data.
 */
public abstract class Store {
  /**
   * Static slot for a shared Store; nothing in this class assigns it.
   */
  public static Store instance = null;

  /**
   * Incremented after every saveTable call, even when the write failed, because the increment
   * comes after the catch.
   */
  private int saveCount = 0;
  // entry kinds, indexed by kind number
  private final String[] kindNames = 
    { "?", "scratch", "userdata", "template", "usertemplate", "webresults" };

  /**
   * An entry's position in this list is the index taken by getKind, loadTable, saveTable and
   * getEntryTitle.
   */
  protected ArrayList entries = new ArrayList();
  /**
   * Monitor shared by the synchronized accessors.
   */
  private String lock = "!";
  protected Context context;
  protected String dataDirectory;
  private String directory;

  /**
   * Called only when dir.list yields no entries; the constructor then writes whatever it added to
   * dir.list.
   */
  protected abstract void createDefaults();

  public Store(Context c) {
    this.context = c;
    directory = context.getFilesDir().getAbsolutePath();
    dataDirectory = directory + "/data";
    if (!new File(dataDirectory).exists())
      new File(dataDirectory).mkdir();

    // Loading must come before the empty check, because createDefaults runs only when nothing was
    // read.
    loadDirList();
    if (entries.size() == 0) {
      createDefaults();
      saveDirList();
    }
    // Runs after the defaults, so a template or user template entry (kind 3 or 4) added by
    // createDefaults prevents unpacking.
    unpackTemplates();
  }

  /**
   * Copies the stream into data/target, then adds a kind 3 entry and rewrites dir.list. An
   * IOException before entries.add leaves the entry out and is only logged.
   */
  private void unpackResource(String target, InputStream source) {
    try {
      String file = dataDirectory + "/" + target;
      FileOutputStream writer = new FileOutputStream(file);
      
      // read returns -1 at the end of the stream, which ends the loop; every other value is one
      // byte.
      while (true) {
        int ch = source.read();
        if (ch < 0)
          break;
        writer.write(ch);
      }
      writer.close();
      source.close();
      
      FileEntry f = new FileEntry(this);
      f.kind = 3; // template
      f.fileName = target;
      f.path = file;
      entries.add(f);
      // The list is rewritten after each file, so if a later resource fails, the earlier templates
      // stay listed.
      saveDirList();
      
    } catch (IOException ex) {
      GeometryUtil.logError("Unpack fail", ex);
    }
  }
  
  private void unpackTemplates() {
    // templates are unpacked only if no template or user template exists
    for (int i=0; i < entries.size(); i++)
      if (((FileEntry)entries.get(i)).kind == 3 ||
          ((FileEntry)entries.get(i)).kind == 4)
        return;

    // Each target name ends in .ds, so loadDirList keeps these entries on later starts.
    unpackResource("rings.ds", context.getResources().
        openRawResource(R.raw.templ_rings));
    unpackResource("termgrp.ds", context.getResources().
        openRawResource(R.raw.templ_termgrp));
    unpackResource("funcgrp.ds", context.getResources().
        openRawResource(R.raw.templ_funcgrp));
    unpackResource("nonplrings.ds", context.getResources().
        openRawResource(R.raw.templ_nonplrings));
    unpackResource("largerings.ds", context.getResources().
        openRawResource(R.raw.templ_largerings));
    unpackResource("crownethers.ds", context.getResources().
        openRawResource(R.raw.templ_crownethers));
    unpackResource("ligmonodent.ds", context.getResources().
        openRawResource(R.raw.templ_ligmonodent));
    unpackResource("ligbident.ds", context.getResources().
        openRawResource(R.raw.templ_ligbident));
    unpackResource("ligtrident.ds", context.getResources().
        openRawResource(R.raw.templ_ligtrident));
    unpackResource("ligmultident.ds", context.getResources().
        openRawResource(R.raw.templ_ligmultident));
    unpackResource("cagecmplx.ds", context.getResources().
        openRawResource(R.raw.templ_cagecmplx));
    unpackResource("aminoacids.ds", context.getResources().
        openRawResource(R.raw.templ_aminoacids));
    unpackResource("biomolecules.ds", context.getResources().
        openRawResource(R.raw.templ_biomolecules));
    unpackResource("saccharides.ds", context.getResources().
        openRawResource(R.raw.templ_saccharides));
  }

  /**
   * Rebuilds entries from dir.list. A missing file is not an error and leaves entries empty, which
   * makes the constructor create defaults.
   */
  private void loadDirList() {
    entries.clear();
    try {
      BufferedReader r = new BufferedReader(
          new FileReader(dataDirectory + "/dir.list"));

      String l = r.readLine();
      while (GeometryUtil.isNotEmpty(l)) {
        // For example, "rings.ds,template" gives fileName rings.ds and a kind looked up by name in
        // kindNames.
        String[] items = l.split(",");

        if (items.length >= 2) {
          FileEntry f = new FileEntry(this);
          f.kind = GeometryUtil.indexOf(items[1], kindNames);
          f.fileName = items[0];
          f.path = dataDirectory + "/" + f.fileName;
          f.table = null;
          f.title = null;

          // Lines whose kind index is 0 or less, or whose name lacks .ds, are dropped.
          if (f.fileName.endsWith(".ds") && f.kind > 0)
            entries.add(f);
        }
        l = r.readLine();
      }
      r.close();
    } catch (FileNotFoundException ex) {
      // no directory list yet
    } catch (IOException ex) {
      GeometryUtil.logError("Reading dirlist failed", ex);
    }
  }

  /**
   * Overwrites dir.list with one line per entry; each kind must be a valid index into kindNames.
   */
  private void saveDirList() {
    try {
      PrintWriter p = new PrintWriter(new FileWriter(dataDirectory + "/dir.list"));
      for (int i=0; i < entries.size(); i++) {
        FileEntry f = (FileEntry)entries.get(i);
        p.println(f.fileName + "," + kindNames[f.kind]);
      }
      p.close();
    } catch (IOException ex) {
      GeometryUtil.logError("Saving dirlist failed", ex);
    }
  }

  public int getKind(int index) {
    synchronized (lock) {
      return ((FileEntry)entries.get(index)).kind;
    }
  }

  public String getDirectory() {return directory;}

  /**
   * Caches the table and its title before writing, so the entry reflects this table even if the
   * write fails.
   */
  public void saveTable(int index, Table table) {
    FileEntry f = (FileEntry)entries.get(index);
    f.table = table;
    f.title = table.getName();

    String file = f.path;
    try {
      FileOutputStream writer = new FileOutputStream(file);
      GeometryUtil.writeTable(writer, f.table);
      writer.close();
    } catch (IOException ex) {
      GeometryUtil.logError("Saving file failed", ex);
    }
    saveCount++;
  }

  public void saveCurrent(Table table) {
    // With no scratch entry, findCurrentIndex gives -1 and entries.get(-1) throws.
    saveTable(findCurrentIndex(), table);
  }

  public int getEntryCount() {
    synchronized (lock) {
      return entries.size();
    }
  }

  public Table loadTable(int index) {
    synchronized (lock) {
      FileEntry f = (FileEntry)entries.get(index);

      try {
        // Reads from disk only on first access. Later calls return the same cached object until
        // saveTable replaces it.
        if (f.table == null) {
          File file = new File(f.path);
          f.table = GeometryUtil.readTable(new BufferedReader(new FileReader(file)));
        }
      } catch (IOException ex) {
        GeometryUtil.logError("Reading datasheet failed", ex);
      }

      // If reading failed, the table stays null, the title is left unchanged, and null is
      // returned.
      if (f.table != null)
        f.title = f.table.getName();
      return f.table;
    }
  }

  public int findCurrentIndex() {
    synchronized (lock) {
      for (int i=0; i < entries.size(); i++)
        if (((FileEntry)entries.get(i)).kind == 1) // scratch
          return i;
      return -1;
    }
  }

  public String getEntryTitle(int index) {
    synchronized (lock) {
      FileEntry f = (FileEntry)entries.get(index);
      // A null title triggers a load to fill it; the nested synchronized on the same lock is
      // reentrant.
      if (f.title == null)
        loadTable(index);
      return f.title;
    }
  }

  public Table getCurrent() {
    // Same -1 case as saveCurrent: without a scratch entry, loadTable(-1) throws.
    return loadTable(findCurrentIndex());
  }

  /**
   * Returns a counter for Table save operations within the Store.
   * @return An integer counting the saved Table objects on this Store.
   */
  public int getSaveCount() {
    return saveCount;
  }

}
