/*
 * Looks up limit deviations for a size and a tolerance designation typed by the user, reads them
 * from tables in a bundled SQLite database, and lists them or a history of earlier lookups.
 * onCreate opens the database, trims the history and wires the suggestion list and two list
 * adapters. onClick splits the designation with getKvalitet, maps the size to a band with
 * getRazmerID and builds a cursor for mAdapter. Binder then calls getOtkl for each row as it is
 * drawn, using dopName, kvalitet and tabl as the last onClick left them, so these must be set
 * before the list binds. Single-row results go into the queries table, which dAdapter and
 * BinderQuery draw from stored values.
 */
package ru.obritec.tolerance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Implements View.OnClickListener so that the search button reports to onClick.
 */
public class ToleranceProjectActivity extends Activity implements View.OnClickListener{

	/**
	 * Passed to showDialog by onBackPressed; onCreateDialog builds the exit dialog whatever id it
	 * gets.
	 */
	public static final int DIALOG_EXIT = 0;
	/**
	 * Number of history rows that onCreate keeps in the queries table.
	 */
	public static final int QUERIES_COUNT = 50;
	/**
	 * Menu item ids, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	public static final int IDM_LASTQUERIES = 101;
	public static final int IDM_SETTINGS = 102;
	public static final int IDM_EXIT = 103;
	/**
	 * c is the current search result shown through mAdapter, c1 is a scratch cursor for the SPISOK
	 * and OSNOTK_TAB lookups, and c2 is the history over queries, newest first, bound to dAdapter.
	 */
	private Cursor c,c1,c2;
	private SimpleCursorAdapter mAdapter;
	private SimpleCursorAdapter dAdapter;
	private ContentValues values;
	private SQLiteDatabase database;
	/**
	 * Letter part and grade digits of the designation last parsed in onClick; getOtkl and Binder
	 * read them when rows are drawn. Being static, they are shared by every instance of the
	 * activity.
	 */
	private static String kvalitet,dopName;
	/**
	 * Size entry; when it is empty, a search lists every size band.
	 */
	static public EditText razmer;
	private AutoCompleteTextView dopusk;
	private ImageButton search;
	private ListView myListView;
	private AlertDialog.Builder ad;
	private String[] dopkv;
	/**
	 * Band number from getRazmerID, 0 when no size was entered; it is stored as DIAP_ID in the
	 * history.
	 */
	private int razmerID;
	/**
	 * Locale number format limited to five fraction digits, used by both binders.
	 */
	private static NumberFormat  formatter;
	/**
	 * Name of the base deviation table that OSNOTK_TAB gives for dopName; getOtkl branches on it.
	 * A js search leaves it unchanged.
	 */
	private String tabl;
	private TextView t;
	private SimpleCursorAdapter autoAdapter;

	private Binder binder;
	private BinderQuery binderQuery;
	/**
	 * Read from preferences in onResume; decides whether both binders show the asize view.
	 */
	private boolean showAsize;
	
	// Splits a tolerance designation into its letter part and its grade number
	public static String[] getKvalitet(String dop){
		// The loop stops at the first digit, so "H7" gives {"H","7"} and "js11" gives {"js","11"}.
		// Input with no digit gives the whole string and "", and anything after the first digit
		// stays in the grade, so "h7x" gives {"h","7x"}.
		int i;
		for (i=0;i<dop.length() &&
				dop.charAt(i)!='0' &&
				dop.charAt(i)!='1' &&
				dop.charAt(i)!='2' &&
				dop.charAt(i)!='3' &&
				dop.charAt(i)!='4' &&
				dop.charAt(i)!='5' &&
				dop.charAt(i)!='6' &&
				dop.charAt(i)!='7' &&
				dop.charAt(i)!='8' &&
				dop.charAt(i)!='9';i++);
		String dp=dop.substring(0,i);
		String kv=dop.substring(i,dop.length());
		return new String[]{dp,kv};
	}
	
	/**
	 * The first band is open (0<g<1), the second is closed (1 to 3), and every later one runs from
	 * just above its lower bound up to its upper bound, so 25 gives 8 (24<g<=30) and 30 also gives
	 * 8. Zero, negative values and values above 3150 give -1. The numbers match the DOPUSKI _id
	 * that the searches filter on.
	 */
	public static int getRazmerID(double g){
		return g>0 &&  g<1 	?1:
			   g>=1 && g<=3	?2:
			   g>3	&& g<=6	?3:
			   g>6	&& g<=10	?4:
			   g>10	&& g<=14	?5:
			   g>14	&& g<=18	?6:
			   g>18	&& g<=24	?7:
			   g>24	&& g<=30	?8:
			   g>30	&& g<=40	?9:
			   g>40	&& g<=50	?10:
			   g>50	&& g<=65	?11:
			   g>65	&& g<=80	?12:
			   g>80	&& g<=100	?13:
			   g>100 && g<=120	?14:
			   g>120 && g<=140	?15:
			   g>140 && g<=160	?16:
			   g>160 && g<=180	?17:
			   g>180 && g<=200	?18:
			   g>200 && g<=225	?19:
			   g>225 && g<=250	?20:
			   g>250 && g<=280	?21:
			   g>280 && g<=315	?22:
			   g>315 && g<=355	?23:
			   g>355 && g<=400	?24:
			   g>400 && g<=450	?25:
			   g>450 && g<=500	?26:
			   g>500 && g<=560	?27:
			   g>560 && g<=630	?28:
			   g>630 && g<=710	?29:
			   g>710 && g<=800	?30:
			   g>800 && g<=900	?31:
			   g>900 && g<=1000	?32:
			   g>1000 && g<=1120  ?33:
			   g>1120 && g<=1250  ?34:
			   g>1250 && g<=1400	?35:
			   g>1400 && g<=1600  ?36:
			   g>1600 && g<=1800  ?37:
			   g>1800 && g<=2000  ?38:
			   g>2000 && g<=2240  ?39:
			   g>2240 && g<=2500  ?40:
			   g>2500 && g<=2800  ?41:
			   g>2800 && g<=3150?42:-1;
	}
	
	/**
	 * Text label for a band number from getRazmerID. Any id outside 1 to 42, such as 0 for a
	 * search without a size, gives an empty label.
	 */
	public static String getDiap(int id){
		return id==1	?"0<R<1":
			   id==2	?"1<=R<=3":
			   id==3	?"3<R<=6":
			   id==4	?"6<R<=10":
			   id==5	?"10<R<=14":
			   id==6	?"14<R<=18":
			   id==7	?"18<R<=24":
			   id==8	?"24<R<=30":
			   id==9	?"30<R<=40":
			   id==10	?"40<R<=50":
			   id==11	?"50<R<=65":
			   id==12	?"65<R<=80":
			   id==13	?"80<R<=100":
			   id==14 	?"100<R<=120":
			   id==15 	?"120<R<=140":
			   id==16 	?"140<R<=160":
			   id==17 	?"160<R<=180":
			   id==18 	?"180<R<=200":
			   id==19 	?"200<R<=225":
			   id==20 	?"225<R<=250":
			   id==21	?"250<R<=280":
			   id==22	?"280<R<=315":
			   id==23	?"315<R<=355":
			   id==24	?"355<R<=400":
			   id==25	?"400<R<=450":
			   id==26	?"450<R<=500":
			   id==27	?"500<R<=560":
			   id==28	?"560<R<=630":
			   id==29	?"630<R<=710":
			   id==30	?"710<R<=800":
			   id==31	?"800<R<=900":
			   id==32	?"900<R<=1000":
			   id==33	?"1000<R<=1120":
			   id==34	?"1120<R<=1250":
			   id==35	?"1250<R<=1400":
			   id==36	?"1400<R<=1600":
			   id==37	?"1600<R<=1800":
			   id==38	?"1800<R<=2000":
			   id==39	?"2000<R<=2240":
			   id==40	?"2240<R<=2500":
			   id==41	?"2500<R<=2800":
			   id==42?"2800<R<=3150":
			   			"";
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Every query in the activity uses this database, and onDestroy closes it.
        DbCreator dbh = new DbCreator(this,"tolerance_v3.db");
         database = dbh.openDataBase();
        
    	// Set on each onCreate; both binders format deviations and sizes through it.
    	formatter = NumberFormat.getNumberInstance();
    	formatter.setMaximumFractionDigits(5);
        binder = new Binder();     
    	
		// Sorted by _id descending, so the first row is the newest entry and dAdapter lists the
		// newest first.
		c2 = database.query("queries", new String[] {"_id","DOPUSK","DIAP_ID","OTKV","OTKN","RAZMER"}, 
	    		null, null, null, null, "_id DESC");
		
		// keep only the latest QUERIES_COUNT entries in the history
		if(c2.getCount()>QUERIES_COUNT){
			c2.moveToFirst();
			// The cursor is sorted newest first, so row one holds the highest _id. If the newest
			// is 120, rows with _id below 71 are deleted and ids 71..120 stay.
			database.execSQL("DELETE FROM queries WHERE _id<"+Integer.toString(c2.getInt(c2.getColumnIndex("_id"))-QUERIES_COUNT+1));
			// Requery so that c2 drops the deleted rows before dAdapter is bound to it.
			c2.requery();
		}
		
        razmer=(EditText)findViewById(R.id.editText1);
        dopusk = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView1);
        t=(TextView)findViewById(R.id.lq_text);
        search=(ImageButton)findViewById(R.id.imageButton1);
        myListView = (ListView)findViewById(R.id.listView1);        

        search.setOnClickListener(this);

    	// Every source column is _id because Binder fills all six views itself and returns true.
    	// Only the diap view reads a value, column 0, which is _id in both kinds of search cursor.
    	// The cursor stays null until the first search.
    	mAdapter = new SimpleCursorAdapter(this, R.layout.listview,
                                null,
                                new String[] { "_id","_id", "_id","_id","_id","_id"},
                                new int[] {R.id.dopusk, R.id.razmer, R.id.otkv, R.id.otkn,R.id.diap,R.id.asize });	// List of view fields to receive the information
        // Shows the history from the start; BinderQuery reads each stored column by name.
        dAdapter = new SimpleCursorAdapter(this, R.layout.listview,
                c2,
                new String[] { "DOPUSK","RAZMER", "OTKV","OTKN","DIAP_ID","_id" },	// Name of field in the table
                new int[] { R.id.dopusk, R.id.razmer, R.id.otkv, R.id.otkn,R.id.diap,R.id.asize});
        // Suggestion list over SPISOK.OSNOTK; its cursors come from the filter provider below.
        autoAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line,
        null,new String[]{"OSNOTK"},new int[]{android.R.id.text1});
        
        dopusk.setAdapter(autoAdapter);
        // When a suggestion is picked, its OSNOTK value becomes the text of the field.
        autoAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            public String convertToString(Cursor cursor) {
               final int columnIndex = cursor.getColumnIndexOrThrow("OSNOTK");
                return cursor.getString(columnIndex);
            }
        });    
        // Input that toLowerCase leaves unchanged, such as "h7" or digits alone, searches ids up
        // to 544, and "H7" searches ids above 544. Matches are ordered by freq, which onClick
        // raises on each stored lookup, so designations used more often come first.
        autoAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence str) {
            	
            	Cursor cursor;
            	// lower-case input suggests shaft tolerances, otherwise hole tolerances
            	if (str.toString().toLowerCase().equals(str.toString()))
            		cursor=database.query("SPISOK", new String[] {"_id","OSNOTK"}, 
    		    		"OSNOTK LIKE ? AND _id<=544", new String[] {str.toString() + "%"}, null, null, "freq DESC");
            	else
            		cursor=database.query("SPISOK", new String[] {"_id","OSNOTK"}, 
    		    		"OSNOTK LIKE ? AND _id>544", new String[] {str.toString() + "%"}, null, null, "freq DESC");
            	return cursor;

            }
        });
        
        // Search rows are drawn by Binder and history rows by BinderQuery.
        mAdapter.setViewBinder(binder);
        binderQuery = new BinderQuery();
        dAdapter.setViewBinder(binderQuery);
        
        // The list shows the history until the first search.
        myListView.setAdapter(dAdapter);

    }
    
    /**
     * Read on every resume, so a change made in the settings screen takes effect when the user
     * comes back.
     */
    public void onResume(){
    	super.onResume();
    	SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
     	showAsize=sPref.getBoolean(this.getString(R.string.pr_asize), false);
    }

	// Returns the upper and lower deviations in millimetres; 99999 marks an undefined value
	private double[] getOtkl(String tabl,Cursor c) {
		// With a null cursor, both values are 99999.
		double otv=99999,otn=99999;
		double[] otkl;

		if (c==null){
			otkl=new double[] {99999,99999};
		}
		else{
			
			// The test is case-insensitive, so JS and Js take this branch too. Half of IT is both
			// the upper value and the lower value. For grades 7 to 11 it is first floored, so an
			// IT of 25 gives 0.012; other grades keep the half, so 9 gives 0.0045.
			if(dopName.toLowerCase().compareTo("js")==0){
				if (Integer.parseInt(kvalitet)>=7 && Integer.parseInt(kvalitet) <= 11){
					otv=Math.floor((c.getDouble(c.getColumnIndex("IT"+kvalitet))/2))/1000;
					otn=otv;
				}
				else {otv=c.getDouble(c.getColumnIndex("IT"+kvalitet))/2/1000;otn=otv;}
				otkl=new double[] {otv,otn};
			}
			else {
				// osnotk and IT<grade> are aliases set by the rawQuery in onClick; 99999 in either
				// column leaves both results undefined.
				double osnotk=c.getDouble(c.getColumnIndex("osnotk"));
				double it = c.getDouble(c.getColumnIndex("IT"+kvalitet));
		
				if (it !=99999 && osnotk != 99999){
					// dopName is compared with "h" by string order. Names up to "h" use the base
					// value as the upper deviation: a base of -20 and an IT of 21 give -0.020 and
					// -0.041. Later names use it as the lower deviation.
					if (tabl.compareTo("OSNOTKVAL_jsjk")==0){
						otv=dopName.compareTo("h")<=0?osnotk:osnotk+it;
						otn=dopName.compareTo("h")<=0?osnotk-it:osnotk;
					}
					else if(tabl.compareTo("OSNOTKVALjk")==0){
						// j is limited to grades 5 to 8. The base value is the lower deviation,
						// and IT is added to get the upper.
						if ((Integer.parseInt(kvalitet) < 5 || Integer.parseInt(kvalitet)>8) && dopName.compareTo("j")==0)  
							return new double[] {99999,99999};
						otv=osnotk+it;
						otn=osnotk;
					}
					else if(tabl.compareTo("OSNOTKOTV_H")==0){
						// The base value is the lower deviation, and the upper is that value plus
						// IT.
						otv=osnotk+it;otn=osnotk;
					}
					else if(tabl.compareTo("OSNOTKJ")==0){ 
						// Only grades 6 to 8 are defined. The base value is the upper deviation,
						// and IT is subtracted to get the lower.
						if( Integer.parseInt(kvalitet) < 6 || Integer.parseInt(kvalitet) > 8) return new double[] {99999,99999};
						otv=osnotk;otn=osnotk-it;
					}
					else if(tabl.compareTo("OSNOTKOTVKMN")==0){	
						// The delta from DELTA is added to the base deviation before the lower
						// limit is taken. The row's _id is its size band, so the M6 and M8 cases
						// below hold with or without a size: M6 has ES -9 over 250 up to 315, and
						// M8 is undefined up to 3.
						osnotk+=c.getDouble(c.getColumnIndex("delt"));
						if ((dopusk.getText().toString().compareTo("M6") == 0) && (c.getInt(c.getColumnIndex("_id")) > getRazmerID(250)) && (c.getInt(c.getColumnIndex("_id")) <= getRazmerID(315)))
							osnotk = -9;
						if ((dopusk.getText().toString().compareTo("M8") == 0) && c.getInt(c.getColumnIndex("_id")) <= getRazmerID(3)) 
							return new double[] {99999,99999};
						otv=osnotk;otn=osnotk-it;
					}
					else if(tabl.compareTo("OSNOTKOTVP_ZC")==0){
						// The DELTA value is added only for grades up to 7, so P7 includes it and
						// P8 does not.
						osnotk += Integer.parseInt(kvalitet) <= 7 ? c.getDouble(c.getColumnIndex("delt")) : 0; 
						otv=osnotk;otn=osnotk-it;
				 	}
					// Table values are divided by 1000 to give the returned figures.
					otkl = new double[] {otv/1000,otn/1000};
				}
				else
					otkl = new double[] {99999,99999};
			}
		}
		return otkl;
		
	}

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.imageButton1:
        	// An empty designation clears the result list through the else branch below.
        	if(dopusk.getText().length() > 0){
        		c=null;
	        	// m8 or M8 for sizes of 3 or less clears the result without querying, as getOtkl
	        	// gives no M8 values there. With no size, every band is listed.
	        	if(dopusk.getText().toString().compareToIgnoreCase("m8") == 0 && razmer.getText().length() > 0 && !(Double.parseDouble(razmer.getText().toString())>3)){
		    		c=null;
		    		mAdapter.changeCursor(null);
		    		break;
	        	}
	        	
	        	dopkv = getKvalitet(dopusk.getText().toString());
	        	dopName = dopkv[0];
	        	kvalitet = dopkv[1];
	        	// A band of 0 makes the queries below skip the size filter.
	        	if(razmer.getText().length() > 0) razmerID = getRazmerID(Double.parseDouble(razmer.getText().toString()));
	        	else razmerID= 0;

	    		// j is accepted only for grades 5 to 8 and J only for 6 to 8, the same limits
	    		// getOtkl applies. Anything else, a bare j or J included, clears the result.
	    		if ((dopName.compareTo("j")==0 && (kvalitet.length()==0 || Integer.parseInt(kvalitet)<5 || Integer.parseInt(kvalitet)>8)) || (dopName.compareTo("J")==0 && (kvalitet.length()==0 || Integer.parseInt(kvalitet) <6 || Integer.parseInt(kvalitet)>8)))
	    		{
	    			c=null;
	    			mAdapter.changeCursor(null);
	    			break;
	    		}
        		// The designation must exist in SPISOK before any table is queried. The cursor
        		// left from the last search is closed first.
        		if (c1 != null) c1.close();
        		// Apostrophes are stripped before the lookup. No match in SPISOK clears the list
        		// through the else branch below.
        		c1=database.query("SPISOK",new String[] {"_id"}, 
	        	    		"OSNOTK=?", new String[] {dopusk.getText().toString().replace("'", "")}, null, null, null);
	        	if (dopusk.getText().length()>0 && c1.getCount()>0){
		        		
		        		if(dopName.toLowerCase().compareTo("js")==0)
		        		{
		        			if(razmer.getText().length()<=0){
			        					// js needs only the IT column for the grade, and rows
			        					// where it is 99999 are skipped. With a size, only the row
			        					// for razmerID is taken, so a band of -1 gives no rows.
			        					c = database.query("DOPUSKI", new String[] {"_id","IT"+kvalitet,"_id","_id","_id"}, 
			        							"IT"+kvalitet+"!=99999", null,  null, null, "_id ASC");}
		        			else{
			        					c = database.query("DOPUSKI", new String[] {"_id","IT"+kvalitet,"_id","_id","_id"}, 
			        							"_id="+Integer.toString(razmerID)+" AND IT"+kvalitet+"!=99999", null,  null, null, null);
			        		}
		        		}
		        		else {
		        			c1.close();
		        			// The first OSNOTK_TAB row for the letter part names the base
		        			// deviation table.
		        			c1=database.query("OSNOTK_TAB", new String[] {"_id","TABLICA"}, 
				    	    		"OSNOTK=?", new String[] {dopName}, null, null, null);
				    	    		c1.moveToFirst();
				    	    		tabl = c1.getString(1);
				    	    		String cName;
				    	    		// Column choice: most tables have one column per letter,
				    	    		// OSNOTKJ and OSNOTKVALjk have one per letter and grade (e.g.
				    	    		// j6), and OSNOTKOTVKMN has one per letter and grade range. So
				    	    		// K7 reads K0_8, N10 reads N09_18, and every other letter
				    	    		// reads M.
				    	    		if(tabl.compareTo("OSNOTKOTVKMN")!=0){
				    	    			cName = dopName;
				    	    			if(tabl.compareTo("OSNOTKJ")==0 || tabl.compareTo("OSNOTKVALjk")==0) cName+=kvalitet;
				    	    			}
				    	    			else {
				    	    				cName = dopName.compareTo("K") == 0? Integer.parseInt(kvalitet) <= 8 ? "K0_8" : "K09_18" : 
				    	    						dopName.compareTo("N") == 0? Integer.parseInt(kvalitet) <= 8 ? "N01_8" : "N09_18" : "M";
				    	    		}
		    	// Joins DOPUSKI, the base table and DELTA on the band _id. It leaves out rows
		    	// where IT or the base value is 99999 and names the columns IT<grade>, osnotk and
		    	// delt for getOtkl. Column 0 is _id, which Binder passes to getDiap.
		    	if(razmer.getText().length()<=0) c = database.rawQuery("SELECT DOPUSKI._id as _id, DOPUSKI.IT"+kvalitet+" as IT"+kvalitet+", "+tabl+"."+cName+" as osnotk, DELTA.IT"+kvalitet+" as delt FROM `DOPUSKI`, `"+tabl+"`, `DELTA` WHERE DOPUSKI._id = "+tabl+"._id AND DOPUSKI._id = DELTA._id AND DOPUSKI.IT"+kvalitet+"!=99999 AND "+tabl+"."+cName+"!=99999", null);
		    	else c = database.rawQuery("SELECT DOPUSKI._id as _id, DOPUSKI.IT"+kvalitet+" as IT"+kvalitet+", "+tabl+"."+cName+" as osnotk, DELTA.IT"+kvalitet+" as delt FROM `DOPUSKI`, `"+tabl+"`, `DELTA` WHERE DOPUSKI._id = "+Integer.toString(razmerID)+" AND DOPUSKI._id = "+tabl+"._id AND DOPUSKI._id = DELTA._id AND DOPUSKI.IT"+kvalitet+"!=99999 AND "+tabl+"."+cName+"!=99999", null);
		        			
		        		}
		    	
		        		// changeCursor also closes the cursor the adapter held before.
		        		mAdapter.changeCursor(c);
		        		// a single matching row is stored in the query history
		        		if((c != null) && (c.getCount() == 1))
		        		{
		        			// dopName+kvalitet rebuilds the typed text, because getKvalitet only
		        			// split it. The freq increase moves the designation up in the
		        			// suggestion list.
		        			c.moveToFirst();
		        			double[] otkl = getOtkl(tabl,c);
		        			values = new ContentValues();
		        			values.put("DOPUSK", dopusk.getText().toString());
		        			values.put("DIAP_ID", razmerID);
		        			values.put("OTKV", otkl[0]);
		        			values.put("OTKN", otkl[1]);
		        			values.put("RAZMER", razmer.getText().toString());
		        			database.insert("queries", null, values);
		        			database.execSQL("UPDATE `SPISOK` SET freq=freq+1 WHERE OSNOTK=?", new Object[] {dopName+kvalitet});
		        			
		        		}
		        		// Switches from the history to the results and sets the heading, only when
		        		// the history is still shown.
		        		if((myListView.getAdapter() != mAdapter)){	
		        			myListView.setAdapter(mAdapter);
		        			t.setText(R.string.result);
		        		}
						
	        	}
	        	else
	        	{
	        		c=null;
	        		mAdapter.changeCursor(null);
	        	}
        	}
        	else
        	{
        		c=null;
        		mAdapter.changeCursor(null);
        	}

            break;
        }
    }
    /**
     * Adds three items; their ids are handled in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, IDM_LASTQUERIES, Menu.NONE, R.string.last_queries).setIcon(R.drawable.ic_menu_last);
    	menu.add(0, IDM_SETTINGS, Menu.NONE, R.string.settings).setIcon(R.drawable.ic_settings);
		menu.add(0, IDM_EXIT, Menu.NONE, R.string.exit).setIcon(R.drawable.ic_menu_exit);
		return super.onCreateOptionsMenu(menu);
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	      case IDM_LASTQUERIES:
	    		// Requery so that lookups stored since onCreate appear.
	    		c2.requery();
	    		myListView.setAdapter(dAdapter);
	    		t.setText(R.string.last_queries);
	        return true;
	      case IDM_EXIT:
	        finish();
	        return true;
	      case IDM_SETTINGS:
	    	  Intent intent = new Intent();
	          intent.setClass(this, PrefeerncesActivity.class);
	          startActivity(intent);
	        return true;
	      }
	      return false;
	    }
	    
        public void onDestroy()
        {
          // Closes the database opened in onCreate.
          database.close();
          super.onDestroy();
        }
        
	    public void onBackPressed() {
	        // Back asks for confirmation through onCreateDialog instead of finishing right away.
	        showDialog(DIALOG_EXIT);
	      }
	    
	    protected Dialog onCreateDialog(int id) {
	    	   ad = new AlertDialog.Builder(this);
	    	      ad.setMessage(R.string.sure_exit);
	    	      ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	          public void onClick(DialogInterface dialog, int arg1) {
    	            	  finish();
	    	          }
	    	      });
	    	      ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    	          public void onClick(DialogInterface dialog, int arg1) {
	    	              dialog.cancel();
	    	          }
	    	      });
	    	      // Not cancelable, so Back cannot dismiss the dialog; only Yes or No closes it.
	    	      ad.setCancelable(false);
	    	      return ad.create();
	        }
    	
        /**
         * Draws search rows from the cursor given to mAdapter. It reads dopName, kvalitet and tabl
         * from the last search, and it returns true for every view it fills so the adapter sets no
         * text itself.
         */
        private class Binder implements SimpleCursorAdapter.ViewBinder
        {
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex)
            {
                if (aView.getId() == R.id.otkn || aView.getId() == R.id.otkv){
                	// For js the deviation views stay empty, because the razmer view shows the
                	// value with ±.
                	if(dopName.toLowerCase().compareTo("js")==0) ((TextView) aView).setText(""); else{
            		double[] otkl=getOtkl(tabl,aCursor);
                    String ot="";
                    double d;
                    if (aView.getId() == R.id.otkv) d=otkl[0]; else d=otkl[1];
                    // A deviation of exactly zero or an undefined one leaves the text empty,
                    // because neither sign branch sets it.
                    if (d!=99999)
                    {
                    	// The formatter supplies the minus sign, and a plus is added by hand, so
                    	// 0.021 shows as +0.021.
                    	if (d<0) ot=formatter.format(d);
                    	else
                    		if (d>0) ot="+"+formatter.format(d);
                    	}
            		((TextView) aView).setText(ot);
                    }
            		return true;
                }
                else
                	if (aView.getId() == R.id.razmer){
                		String s;
                		// Search cursors have no RAZMER column, so the size comes from the field
                		// and shows as "R" when it is empty. For js an IT of 13 at grade 6 with
                		// size 25 shows as 25±0.0065.
                		if (aCursor.getColumnIndex("RAZMER")==-1) s= razmer.getText().toString(); else s=aCursor.getString(aCursor.getColumnIndex("RAZMER"));
                		if(s.length()==0) s="R";
                		if(dopName.toLowerCase().compareTo("js")==0) ((TextView) aView).setText(s+"±"+formatter.format(getOtkl(tabl,aCursor)[0]));
                		else ((TextView) aView).setText(s);
                		return true;
                   }
                	else
                		if (aView.getId() == R.id.diap){
                			((TextView) aView).setText(getDiap(aCursor.getInt(0)));
                		return true;
                	}
                	else
                		if (aView.getId() == R.id.dopusk){
                			((TextView) aView).setText(dopusk.getText().toString());
                			return true;
                		}
                		else 
                			if (aView.getId() == R.id.asize){
                				// D is the size plus the mean of the two deviations: 25 with
                				// +0.021 and 0 gives 25.0105. When the two deviations are equal,
                				// as in every js result, D is the size itself. With no size the
                				// view is hidden.
                				if(!showAsize) aView.setVisibility(View.GONE);
                				else
                				{
	                				aView.setVisibility(View.VISIBLE);
	                				String s;
	                				if (aCursor.getColumnIndex("RAZMER")==-1) s= razmer.getText().toString(); else s=aCursor.getString(aCursor.getColumnIndex("RAZMER"));
									if (s.length()!=0){
		                				double[] otkl=getOtkl(tabl,aCursor);
										if(otkl[0]!=otkl[1])
											((TextView) aView).setText("D="+formatter.format((2*Double.parseDouble(s)+otkl[0]+otkl[1])/2));
										else
											((TextView) aView).setText("D="+formatter.format(Double.parseDouble(s)));		                				
									}
									else aView.setVisibility(View.GONE);
                				}
                				
                				return true;
                			}
                return false;
            }
        } 
        
        /**
         * Draws history rows only from the columns stored in queries, so it does not depend on the
         * current search state.
         */
        private class BinderQuery implements SimpleCursorAdapter.ViewBinder
        {
        

            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex)
            {
                if (aView.getId() == R.id.otkn || aView.getId() == R.id.otkv){

                    String ot="";
                    double d;
                    if (aView.getId() == R.id.otkv) d=aCursor.getDouble(aCursor.getColumnIndex("OTKV")); else d=aCursor.getDouble(aCursor.getColumnIndex("OTKN"));
                    if (d<0) ot=formatter.format(d);
                    	else
                    		if (d>0) ot="+"+formatter.format(d);
            		((TextView) aView).setText(ot);
            		// Equal stored upper and lower values, as a js lookup stores them, blank both
            		// deviation views, and the razmer view shows them as ± instead.
            		if(aCursor.getDouble(aCursor.getColumnIndex("OTKN"))==aCursor.getDouble(aCursor.getColumnIndex("OTKV"))) ((TextView) aView).setText("");
            		return true;
                }
                else
                	if (aView.getId() == R.id.razmer){
                		String s = aCursor.getString(aCursor.getColumnIndex("RAZMER"));
                		if(s.length()==0) s="R";
                		// Same test as above: 25 stored with 0.0065 for both values shows as
                		// 25±0.0065.
                		if (aCursor.getDouble(aCursor.getColumnIndex("OTKN")) == aCursor.getDouble(aCursor.getColumnIndex("OTKV"))) ((TextView) aView).setText(s+"±"+formatter.format(aCursor.getDouble(aCursor.getColumnIndex("OTKV"))));
                		else ((TextView) aView).setText(s);
                		return true;
                	}
                	else
                		if (aView.getId() == R.id.diap){
                			((TextView) aView).setText(getDiap(aCursor.getInt(aCursor.getColumnIndex("DIAP_ID"))));
                		return true;
                	}
	                	else
	                		if (aView.getId() == R.id.dopusk){
	                			((TextView) aView).setText(aCursor.getString(aCursor.getColumnIndex("DOPUSK")));
	                			return true;
	                		}
	                		else 
	                			if (aView.getId() == R.id.asize){
	                				if(!showAsize) aView.setVisibility(View.GONE);
	                				else
	                				{
    	                				aView.setVisibility(View.VISIBLE);
    	                				
    								// Same mean-deviation formula as Binder, with RAZMER read as a
    								// number from the stored text.
    								if(aCursor.getString(aCursor.getColumnIndex("RAZMER")).length()!=0){
			                				double ot=aCursor.getDouble(aCursor.getColumnIndex("OTKV"));
			                				double on=aCursor.getDouble(aCursor.getColumnIndex("OTKN"));
			                				
											if(ot!=on)
			                					((TextView) aView).setText("D="+formatter.format((2*aCursor.getDouble(aCursor.getColumnIndex("RAZMER"))+ot+on)/2));
											else
			                					((TextView) aView).setText("D="+formatter.format(aCursor.getDouble(aCursor.getColumnIndex("RAZMER"))));
    								}
    								else aView.setVisibility(View.GONE);
	                				}
	                				
	                			return true;
	                			}
                return false;
            }
        } 

}
