/*
 * Defines the app's local SQLite schema and keeps it current across versions. For a fresh database
 * the framework calls onCreate, which builds every table in its latest shape. For an older file it
 * calls onUpgrade, which replays each step for versions above the stored one, through a wrapper
 * that logs each statement and swallows its errors so later steps still run. onOpen then turns on
 * foreign-key enforcement for writable connections, which the ON DELETE CASCADE clauses need in
 * order to act.
 */
package com.maven.mavenflip.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLiteOpenHelper calls onCreate or onUpgrade, then onOpen, the first time a readable or writable
 * database is requested.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * The constant values are the table names stored on disk, and no migration renames a table, so
	 * changing a value would point queries at a table that existing installs do not have.
	 */
	public static final String TABLE_PUBLISHS = "publishs";
	public static final String TABLE_ISSUES = "issues";
	public static final String TABLE_PAGES = "pages";
	public static final String TABLE_LINKS = "links";
	public static final String TABLE_INDEXS = "indexs";
	public static final String TABLE_GALLERIES = "galleries";
	public static final String TABLE_PICS = "pics";
	public static final String TABLE_VIDEOS = "videos";
	public static final String TABLE_CONFIGS = "configs";
	public static final String TABLE_SOUNDS = "sounds";
	public static final String TABLE_CATEGORIES = "categories";
	public static final String TABLE_POSTITS = "postits";
	public static final String TABLE_BANNERS = "banners";
	public static final String TABLE_TEXT_ITENS = "textitens";
	public static final String TABLE_RECURSIVE_CATEGORIES = "recursivecategories";
	public static final String TABLE_ISSUE_CATEGORY = "issue_category";

	private static final String DATABASE_NAME = "MavenFlip.db";
	/**
	 * Must equal the highest threshold tested in onUpgrade. A device stored at 25 runs the steps
	 * guarded by values below 26, 27 and 28, then is recorded as 28.
	 */
	private static final int DATABASE_VERSION = 28;
	
	/**
	 * Already holds every column that the publishs ALTER steps add (prefix, about, backgrounds,
	 * lojaprodutourl), so fresh installs match upgraded ones; a new column needs both a change
	 * here and a new ALTER step.
	 */
	private static final String CREATE_PUBLISHS = "create table "
		      + TABLE_PUBLISHS + " ( " 
		      + "id integer primary key autoincrement, " 
		      + " cd text , "
		      + " title text , "
		      + " cover text, "
		      + "  customer text , "
		      + "searchtxt text, "
		      + "type text, "
		      + "category int, "
		      + "periodicity text, prefix text, about text, backgroundportrait text, backgroundlandscape text, " 
		      + " lojaprodutourl text "
		      + ");" ;
		  
	/**
	 * Carries all columns that later issue ALTER steps add, such as favority, lastreadpage, sku,
	 * dataUpdate, dataDownload, adMagSmart and categorias; the string also appends an index on
	 * id_publish after the table definition.
	 */
	private static final String CREATE_ISSUES = " create table " 
				+ TABLE_ISSUES 					+ " ( " 
				+ "id integer primary key autoincrement, " 
			    + " ed text , "
				+ " number text, "
				+ " title text, "
		        + " periodicity text , "
		        + " date long, "
		        + "  preview text, "
				+ "  cover text, "
				+ "idMaven text, "
				+ "acesso text, "
		        + "id_publish integer, " 
		        + "download_status integer, "
		        + "  download_max integer, "
		        + "download_actual integer, "
		        
		        + "datadesc text, "  
		        + " datatxt text, "
		        + "searchtxt text, "
		        + "linkshare text, "
		        + "metatags text, "
		        + "description text, "
		        + "categorias text, "  
		        
		        + "  price text, "
		        + "priceplay text, "
		        
		        + "buy integer, "
		        
		        + " favority int, "
		        + " lastreadpage int, "
				
		        + " dataUpdate long, "
		        + "  dataDownload long, "
		        + "  adMagSmart text, "
		        + " sku text "
		        + "); " 
		        
		        + " CREATE INDEX I_ISSUES_BY_PUBLISH on " + TABLE_ISSUES + " ( id_publish ); ";
		
	/**
	 * The pages id is the parent key for galleries, videos, sounds, postits and text items. With
	 * foreign keys on, deleting a page row deletes their rows too, and a gallery's pics follow
	 * through the gallery cascade. The id_issue column has no foreign key, so deleting an issue
	 * does not cascade here.
	 */
	private static final String CREATE_PAGES = " create table " 
			+ TABLE_PAGES + " ( " 
			+ "id integer primary key autoincrement, " 
		    + " ed text , "
			+ " image text , "
			+ " thumb text, "
		    + "  width integer, "
		    + "  height integer , "
		    + "pageid integer , "
		    + "download integer, "
		    + "download_thumb integer, "
		    + "id_issue integer, "
		    + "number int, "
		    + "texturl text, xmlurl text, html text, type text, favority int, textContent text, download_text text, pdf text, svg text "
		    + "); " 
			+ " CREATE INDEX I_PAGES_BY_ISSUES on " + TABLE_PAGES + " ( id_issue ); ";
		        
	/**
	 * Declares no foreign key, so link rows are not removed when their page is deleted.
	 */
	private static final String CREATE_LINKS = " create table " 
			+ TABLE_LINKS 					+ " ( " 
			+ "id integer primary key autoincrement, " 
		    + " x int , "
			+ " y int, "
			+ " width int, "
	        + " height int, "
	        + "href text, "
			+ "id_page integer, "
	        + "type text, icon text "
			+ "); ";
	
	/**
	 * Rows are tied to an issue only through id_issue, with no constraint, so they are not removed
	 * when the issue is deleted.
	 */
	private static final String CREATE_INDEXS = " create table " 
			+ TABLE_INDEXS 					+ " ( " 
			+ "id integer primary key autoincrement, " 
		    + " title text, "
			+ "  pageid integer , "
		    + "number_page integer , "
			+ "id_issue integer "
			+ "); ";
	
	/**
	 * Cascades from pages and is in turn the parent of pics, so a page delete reaches pics two
	 * levels down.
	 */
	private static final String CREATE_GALLERIES = " create table " 
			+ TABLE_GALLERIES 					+ " ( " 
			+ "id integer primary key autoincrement, "
		    + " title text , "
		    + " x int, "
		    + " y int, " 
		    + "  width int, "
		    + " height int, "
			 + "  id_page int, icon text, "
			 + "FOREIGN KEY(id_page) REFERENCES " + TABLE_PAGES + "(id) ON DELETE CASCADE "
			+ "); ";
	private static final String CREATE_PICS = " create table " 
			+ TABLE_PICS 					+ " ( " 
			+ "id integer primary key autoincrement, "
		    + " title text , "
		    + " href text, "
		    + " id_gallery int, " 
		     + "FOREIGN KEY(id_gallery) REFERENCES " + TABLE_GALLERIES + "(id) ON DELETE CASCADE "
			+ "); ";
	
	private static final String CREATE_VIDEOS = " create table " 
			+ TABLE_VIDEOS 					+ " ( " 
			+ "id integer primary key autoincrement, "
		    + " x int , "
		    + " y int, "
		    + " width int, "
		    + "  height int, "
		    + "href text, "
		    + "id_page int, "
		    + " label text, "
		    + " online int, "
		    + "icon text, "
		     + "FOREIGN KEY(id_page) REFERENCES " + TABLE_PAGES + "(id) ON DELETE CASCADE "
			+ "); ";
	
	private static final String CREATE_SOUNDS = " create table " 
			+ TABLE_SOUNDS 					+ " ( " 
			+ "id integer primary key autoincrement, "
		    + " x int , "
		    + " y int, "
		    + " width int, "
		    + "  height int, "
		    + "href text, "
		    + "id_page int, icon text, "
		     + "FOREIGN KEY(id_page) REFERENCES " + TABLE_PAGES + "(id) ON DELETE CASCADE "
			+ "); ";
	
	/**
	 * Plain key/value pairs; key carries no unique constraint.
	 */
	private static final String CREATE_CONFIGS = " create table " 
			+ TABLE_CONFIGS 					+ " ( " 
			+ "id integer primary key autoincrement, "
		    + " key text , "
		    + " value text "
			+ "); ";

	
	private static final String CREATE_CATEGORIES = " create table " 
			+ TABLE_CATEGORIES 					+ " ( " 
			+ "id integer primary key autoincrement, "
		    + " id_cat int, "
		    + " title text , "
		    + " image text, "
		    + " thumb text, title_en text, title_es text "
			+ "); ";
	
	/**
	 * Coordinates and size are float here, whereas the other page overlays store int.
	 */
	private static final String CREATE_POSTITS = " create table " 
			+ TABLE_POSTITS 					+ " ( " 
			+ "id integer primary key autoincrement, "
		    + " text text , "
		    + " x float, "
		    + " y float, "
		    + " width float, "
		    + " height float, "
		    + "  id_page int, postid text,"
		    + " FOREIGN KEY(id_page) REFERENCES " + TABLE_PAGES + "(id) ON DELETE CASCADE "
			+ "); ";
	
	/**
	 * Can reference a page, a publish or an issue, but declares no foreign keys, so nothing
	 * cascades into it.
	 */
	private static final String CREATE_BANNERS = " create table " 
			+ TABLE_BANNERS 					+ " ( " 
			+ "id integer primary key autoincrement, "
			+ " width int, "
		    + " height int, "
		    + "  link text, "
		    + "  type text, "
		    + "  src text, "
		    + "  media text, "
		    + "  place text, "
		    + "  html text, "
		    + "  id_page int, "
		    + "  id_publish int, "
		    + "  id_issue int "
			+ "); ";
	
	/**
	 * Stores the item's box (x, y, width, height), a second position px/py, and the page size
	 * pagew/pageh.
	 */
	private static final String CREATE_TEXT_ITENS = " create table " 
			+ TABLE_TEXT_ITENS 					+ " ( " 
			+ "id integer primary key autoincrement, " 
		    + " x int , "
			+ " y int, "
			+ " width int, "
	        + " height int, "
	        + "px int , "
	        + " py int, "
	        + " pagew int,  pageh int, "
			+ "id_page int, "
	        + "text text , "
	        + "FOREIGN KEY(id_page) REFERENCES " + TABLE_PAGES + "(id) ON DELETE CASCADE "
			+ "); ";

	/**
	 * id_cat is the primary key, so a second insert of the same category id fails unless the
	 * caller chooses a conflict policy.
	 */
	private static final String CREATE_RECURSIVE_CATEGORIES = " create table "
			+ TABLE_RECURSIVE_CATEGORIES					+ " ("
			+ " id_cat integer primary key "
			+ "); ";

	/**
	 * The composite primary key admits each category/issue pair only once, and deleting a category
	 * row removes its pairs through the cascade; onCreate and the version 28 step both create this
	 * table after recursivecategories.
	 */
	private static final String CREATE_ISSUE_CATEGORY = " create table "
			+ TABLE_ISSUE_CATEGORY					+ " ("
			+ " id_cat integer, " + "id_issue integer, "
			+ "FOREIGN KEY(id_cat) REFERENCES " + TABLE_RECURSIVE_CATEGORIES + " (id_cat) ON DELETE CASCADE, PRIMARY KEY (id_cat, id_issue) "
			+ ");";

	
	/**
	 * These index statements run only from onUpgrade, in the steps for stored versions below 20
	 * and 21.
	 */
	private static final String ALTER_SOUND_IDPAGE = " CREATE INDEX I_SOUNDS_BY_ED on sounds ( id_page ); ";
	private static final String ALTER_VIDEOS_IDPAGE = " CREATE INDEX I_VIDEOS_BY_SKU on videos ( id_page ); ";
	private static final String ALTER_GAL_IDPAGE =   " CREATE INDEX I_GAL_BY_ED on galleries ( id_page ); ";
	private static final String ALTER_LINK_IDPAGE =   " CREATE INDEX I_LINKS_BY_IDPAGE on links ( id_page ); ";
	private static final String ALTER_ISSUE_ED =   " CREATE INDEX I_ISSUES_BY_ED on issues ( ed ); ";
	private static final String ALTER_ISSUE_SKU = " CREATE INDEX I_ISSUES_BY_SKU on issues ( sku ); ";
	
	/**
	 * Each column added here already appears in the matching CREATE string, so these run only for
	 * databases created before that column existed.
	 */
	private static final String ALTER_VIDEOS = " alter table videos add label text; ";
	private static final String ALTER_PAGES  = " alter table pages add  html text; ";
	private static final String ALTER_FAV  = " alter table issues add favority int; ";
	private static final String ALTER_FAVP  = " alter table pages add favority int; ";
	private static final String ALTER_PAGE2  = " alter table pages add textContent text; ";
	private static final String ALTER_PUBLISH  = " alter table publishs add prefix text; ";
	private static final String ALTER_PUBLISH2  = " alter table publishs add about text; ";
	private static final String ALTER_PAGES3  = " alter table pages add type text; ";
	private static final String ALTER_VIDEOS2  = " alter table videos add online int; ";
	private static final String ALTER_ISSUES  = " alter table issues add lastreadpage int; ";
	private static final String ALTER_LOJA_URL  = " alter table publishs add lojaprodutourl string; ";
	private static final String ALTER_PAGE3  = " alter table pages add download_text text; ";
	private static final String ALTER_PUBLISH3  = " alter table publishs add backgroundportrait text; ";
	private static final String ALTER_PUBLISH4  = " alter table publishs add backgroundlandscape text; ";
	private static final String ALTER_SOUND  = " alter table sounds add icon text; ";
	private static final String ALTER_VIDEOS3  = " alter table videos add icon text; ";
	private static final String ALTER_GALLERIES  = " alter table galleries add icon text; ";
	private static final String ALTER_CAT  = " alter table categories add title_en text; ";
	private static final String ALTER_CAT2  = " alter table categories add title_es text; ";
	private static final String ALTER_SKU  = " alter table issues add sku string; ";
	private static final String ALTER_POSTIT_POSTID  = " alter table postits add postid string; ";
	private static final String ALTER_ISSUES_CATEGORIES = " alter table issues add categorias text; ";

	/**
	 * Remaps older download_status codes for installs below version 22: a row with 1 becomes 10
	 * and a row with 2 becomes 30, and other values are left as they are.
	 */
	private static final String UPDATE_DOWNLOADS  = " update issues set download_status = 10 where download_status = 1";
	private static final String UPDATE_DOWNLOADS2  = " update issues set download_status = 30 where download_status = 2";
	private static final String ALTER_ISSUES2  = " alter table issues add dataUpdate long; ";
	private static final String ALTER_ISSUES3  = " alter table issues add dataDownload long; ";
	private static final String ALTER_PAGE_SVG  = " alter table pages add svg text; ";
	private static final String ALTER_PAGE_PDF  = " alter table pages add pdf text; ";
	private static final String ALTER_ADMAG = "alter table issues add adMagSmart string;";

  public DatabaseHelper(Context context) {
    // Passes a null cursor factory, so queries return the framework's default cursors.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
	// One try wraps every create in order, so the first failure skips the remaining tables and is
	// printed to standard output instead of being thrown.
	try{  
	    	database.execSQL(CREATE_PUBLISHS);
	    	database.execSQL(CREATE_ISSUES);
	    	database.execSQL(CREATE_PAGES);
	    	database.execSQL(CREATE_LINKS);
	    	database.execSQL(CREATE_INDEXS);
	    	
	    	database.execSQL(CREATE_GALLERIES);
	    	database.execSQL(CREATE_PICS);
	    	
	    	database.execSQL(CREATE_VIDEOS);
	    	database.execSQL(CREATE_SOUNDS);
	    	database.execSQL(CREATE_CONFIGS);
	    	database.execSQL(CREATE_CATEGORIES);
	    	database.execSQL(CREATE_POSTITS);
	    	database.execSQL(CREATE_BANNERS);
	    	database.execSQL(CREATE_TEXT_ITENS);
			database.execSQL(CREATE_RECURSIVE_CATEGORIES);
			database.execSQL(CREATE_ISSUE_CATEGORY);
	    	
	    	
	    	
	} catch (Exception e){
		    e.printStackTrace(System.out);
	} 
  }
  
  /**
   * Logs each statement at debug level, and prints and swallows any exception, so one failing
   * upgrade step, such as adding a column that already exists, does not stop the steps after it.
   */
  public void execSQL(SQLiteDatabase database, String sql){
	  try{
		  Log.d(DatabaseHelper.class.getName(), "Executing "+ sql);
		  database.execSQL(sql);
	  } catch (Exception ex){
		  ex.printStackTrace(System.out);
	  }
  }

  /**
   * The blocks are independent ifs, not else-ifs, so they accumulate. A database at version 20
   * runs every block from the one for values below 21 through the one for below 28, in that order,
   * which lets any stored version reach the current schema in one pass.
   */
  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion,
      int newVersion) {
    Log.w(DatabaseHelper.class.getName(),
        "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
    
    // Each block creates or alters only what its version introduced, so blocks must stay in
    // ascending order; tables created in earlier blocks come before later ALTERs on them.
    if (oldVersion < 2){
   	 execSQL(database, CREATE_LINKS);
    }
    if(oldVersion < 3){
    	execSQL(database,  CREATE_INDEXS);
    }
    if(oldVersion <4){
    	execSQL(database, CREATE_GALLERIES);
    	execSQL(database, CREATE_PICS);
    }
    
    if(oldVersion < 5){
    	execSQL(database,  CREATE_VIDEOS);
    }
    
    if(oldVersion < 6){
    	execSQL(database, CREATE_SOUNDS);
    	execSQL(database, CREATE_CONFIGS);
    }
    
    if(oldVersion < 7){
    	execSQL(database, CREATE_CATEGORIES); 
    	execSQL(database, CREATE_POSTITS);
    	execSQL(database, CREATE_BANNERS);
    }
    
    if(oldVersion < 8){
    	// Both columns are already part of the current CREATE strings for pages and videos.
    	execSQL(database, ALTER_PAGES);
    	execSQL(database, ALTER_VIDEOS);
    	
    }
    
    if(oldVersion < 9){
    	execSQL(database, ALTER_FAV);
    }
    
    if(oldVersion < 10){
    	execSQL(database, ALTER_FAVP);
    }
    
    if( oldVersion < 11){
    	// Creates the text item table and adds textContent to pages in the same step.
    	execSQL(database, CREATE_TEXT_ITENS);
    	execSQL(database, ALTER_PAGE2);
    }
    
    if( oldVersion <  12){
    	execSQL(database, ALTER_PUBLISH);
    }
    
    if( oldVersion < 13){
    	execSQL(database, ALTER_PUBLISH2);
    }
    
    if ( oldVersion < 14){
    	execSQL(database, ALTER_PAGES3);
    	execSQL(database, ALTER_VIDEOS2);
    }
    
    if( oldVersion < 15){
    	execSQL(database, ALTER_ISSUES);
    }
    
    if( oldVersion < 16){
    	execSQL(database, ALTER_PAGE3);
    }
    
    if( oldVersion < 17){
    	execSQL(database, ALTER_CAT);
    	execSQL(database, ALTER_CAT2);
    }
    
    if ( oldVersion < 18){
    	execSQL(database, ALTER_PUBLISH3);
    	execSQL(database, ALTER_PUBLISH4);
    	execSQL(database, ALTER_VIDEOS3);
    	execSQL(database, ALTER_SOUND);
    	execSQL(database, ALTER_GALLERIES);
    	
    }
    if ( oldVersion < 19){
    	execSQL(database, ALTER_SKU);
    	
    }
    if (  oldVersion < 20){
    	// Index creation is done in its own step, after the sku column that it covers was added at
    	// version 19.
    	execSQL(database, ALTER_ISSUE_SKU);
    	execSQL(database, ALTER_ISSUE_ED);
    }
    
    if( oldVersion < 21 ){
    	execSQL(database, ALTER_LINK_IDPAGE);
    	execSQL(database, ALTER_GAL_IDPAGE);
    	execSQL(database, ALTER_VIDEOS_IDPAGE);
    	execSQL(database, ALTER_SOUND_IDPAGE);
    }
    
    if( oldVersion < 22){
    	// The two updates change values 1 and 2 only, so running them in either order gives the
    	// same result.
    	execSQL(database, UPDATE_DOWNLOADS);
    	execSQL(database, UPDATE_DOWNLOADS2);
    }
    
    if( oldVersion < 23){
    	execSQL(database, ALTER_POSTIT_POSTID);
    }
    if( oldVersion < 24){
    	execSQL(database, ALTER_LOJA_URL);
    }
    if( oldVersion < 25){
    	execSQL(database, ALTER_ISSUES2);
    	execSQL(database, ALTER_ISSUES3);
    }
    
    if( oldVersion < 26){
    	execSQL(database, ALTER_PAGE_PDF);
    	execSQL(database, ALTER_PAGE_SVG);
    }
    if( oldVersion < 27){
    	execSQL(database, ALTER_ADMAG);
    }
    if( oldVersion < 28){
    	// Creates the category table before the pairing table that references it, then adds the
    	// categorias text column to issues.
    	execSQL(database, CREATE_RECURSIVE_CATEGORIES);
    	execSQL(database, CREATE_ISSUE_CATEGORY);
    	execSQL(database, ALTER_ISSUES_CATEGORIES);
    }

  }
  
//Override onOpen method and enable foreign key support if not in readonly mode
  @Override
  public void onOpen(SQLiteDatabase db) {
      // SQLite leaves foreign-key enforcement off per connection by default, so it must be set on
      // every open; it runs after onCreate and onUpgrade, so those migrations execute without
      // enforcement.
      super.onOpen(db);
      if (!db.isReadOnly()) {
          db.execSQL("PRAGMA foreign_keys=ON;");
      }
  }

}
