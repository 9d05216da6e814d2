/*
 * Shows the list of file extensions used for media scanning and lets the user give each one a
 * decoding-mode code. Codes are set one type at a time from a picker dialog, or for all types at
 * once from the options menu. onCreate loads the stored type list and per-type codes through
 * MediaLibrary into the Global lists, then hands the types to ScanFileTypeAdapter. Every change
 * writes the same code into the adapter's isTypeChecked and Global.typeSelectArray at the same
 * index, so both lists must stay the same length. onStop saves the lists and reloads
 * Global.typeList from storage.
 */
package com.talrolio.android.nil.x86.entrance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.library.MediaLibrary;

public class FileTypeListActivity extends Activity{
	ListView typeList=null;
	ScanFileTypeAdapter typeAdapter = null;
	
	String decodeMode="";
	
	private static final int ADD_NEW_TYPE=1;
	private static final int SELECT_DIALOG=2;
	
	private static final int SELECT_AUTO=1;
	private static final int SELECT_CLOSE=2;
	private static final int SELECT_SOFT=3;
	private static final int SELECT_HARD=4;
	private static final int SELECT_ADD=5;
	private static final int QUIT=6;
	
	/**
	 * Row tapped last. The select dialog is built once and reused by showDialog, so its listener
	 * reads this field at click time instead of capturing a position.
	 */
	int selectIndex=0;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		decodeMode=getResources().getString(R.string.select_auto);
		
		String[] allTypes=MediaLibrary.readScanTypeList(this);
		
		// Global.typeList is derived from the full list by MediaLibrary.getSelectType. typeArray
		// below holds every type, in the same order as the adapter rows.
		Global.typeList=MediaLibrary.getSelectType(allTypes);
		
		// Cleared first because Global state outlives the activity; without this, a second visit
		// would append a duplicate copy of every type.
		Global.typeArray.clear();
		for(int i=0;i<allTypes.length;i++)Global.typeArray.add(allTypes[i]);
		
		 MediaLibrary.readTypeChecked(this);
		
		Drawable bgDrawable = getResources().getDrawable(R.drawable.media_file_sep);
		
		typeList=new ListView(this);
		typeList.setBackgroundColor(0);
		typeList.setCacheColorHint(0);
		typeList.setDivider(bgDrawable);
		typeList.setClickable(true);
		
		typeList.setFastScrollEnabled(true);
		
		typeAdapter=new ScanFileTypeAdapter(this, allTypes);
		typeList.setAdapter(typeAdapter);
		
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				selectIndex=pos;
				
				FileTypeListActivity.this.showDialog(SELECT_DIALOG);
			}			
		});
		
		LinearLayout bgll = new LinearLayout(this);
		bgll.setBackgroundColor(Global.backgroundColor);
		bgll.addView(typeList);
		
		setContentView(bgll);
	}
	

	


	@Override
	public void onStop() {
		super.onStop();		
		// Writes happen before the reads below, so Global.typeList is rebuilt from what was just
		// saved, including types added and codes changed here.
		MediaLibrary.writeScanTypeList(this);
		MediaLibrary.writeTypeChecked(this);
		
		MediaLibrary.readTypeChecked(this);
		Global.typeList=MediaLibrary.getSelectType(MediaLibrary.readScanTypeList(this));
	}




	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, SELECT_AUTO, 0, getResources().getString(R.string.select_item_auto));
		menu.add(0, SELECT_CLOSE, 0, getResources().getString(R.string.select_item_close));
		menu.add(0, SELECT_SOFT, 0, getResources().getString(R.string.select_item_soft));
		menu.add(0, SELECT_HARD, 0, getResources().getString(R.string.select_item_hard));
		menu.add(0, SELECT_ADD, 0, getResources().getString(R.string.select_item_add));
		menu.add(0, QUIT, 0, getResources().getString(R.string.select_quit));
		
		return true;
	}


	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		
		switch(item.getItemId()){
		case SELECT_AUTO:
			// Sets every type to code 0. The four cases differ only in the code: AUTO 0, CLOSE 1,
			// SOFT 2, HARD 3. The loop bound is the adapter list, so Global.typeSelectArray must
			// be at least as long.
			for(int i=0;i<typeAdapter.isTypeChecked.size();i++){
				typeAdapter.isTypeChecked.set(i, 0);
				Global.typeSelectArray.set(i, 0);
			}
			typeAdapter.notifyDataSetChanged();
			
			break;
		case SELECT_CLOSE:
			for(int i=0;i<typeAdapter.isTypeChecked.size();i++){
				typeAdapter.isTypeChecked.set(i, 1);
				Global.typeSelectArray.set(i, 1);
			}
			typeAdapter.notifyDataSetChanged();
			
			break;
		case SELECT_SOFT:
			for(int i=0;i<typeAdapter.isTypeChecked.size();i++){
				typeAdapter.isTypeChecked.set(i, 2);
				Global.typeSelectArray.set(i, 2);
			}
			typeAdapter.notifyDataSetChanged();
			break;
		case SELECT_HARD:
			for(int i=0;i<typeAdapter.isTypeChecked.size();i++){
				typeAdapter.isTypeChecked.set(i, 3);
				Global.typeSelectArray.set(i, 3);
			}
			typeAdapter.notifyDataSetChanged();
			break;
		case SELECT_ADD:
			showDialog(ADD_NEW_TYPE);
			break;
		case QUIT:
			finish();
			break;
		}
		
		return true;
	}
	
	LinearLayout ll=null;
	EditText et=null;
	Dialog selectDialg=null;
	/**
	 * The activity calls this once per dialog id and caches the result, so each dialog and its
	 * listeners are built only once. ll and et are kept in fields so the add dialog's button can
	 * read the typed text.
	 */
	public Dialog onCreateDialog(int id){
		Dialog dialog=null;
		if(id==ADD_NEW_TYPE){
			if(ll==null){
				ll=new LinearLayout(this);
				ll.setGravity(Gravity.CENTER);
				ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

				et=new EditText(this);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				params.leftMargin=50;
				params.rightMargin=50;
				et.setLayoutParams(params);
				ll.addView(et);
			}
			dialog=new AlertDialog.Builder(this).setTitle(R.string.add_new_type_title).setView(ll)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface di, int which) {
					if(et.getText()!=null){
						// Input is lowercased and then compared with exact equals against
						// Global.typeArray, so typing "MKV" when "mkv" exists is reported as a
						// duplicate. Empty text adds nothing.
						String content=String.valueOf(et.getText()).toLowerCase();
						 if((content!=null&&!"".equals(content))){
							 boolean exists=false;
							for(int i=0;i<Global.typeArray.size();i++){
								if(content.equals(Global.typeArray.get(i))){
									Toast.makeText(FileTypeListActivity.this, R.string.type_has_exists, Toast.LENGTH_SHORT).show();
									exists=true;
									break;
								}
							}
							if(!exists){
								// A new type starts with code 0 and is appended to both Global
								// lists at the same index. Both are saved right away rather than
								// at onStop, and setData adds the row to the adapter.
								Global.typeArray.add(content);
								Global.typeSelectArray.add(0);
								MediaLibrary.writeScanTypeList(FileTypeListActivity.this);
								MediaLibrary.writeTypeChecked(FileTypeListActivity.this);
								
								typeAdapter.setData(content);
								typeAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface arg0, int arg1) {
					
				}}).create();
		}else if(SELECT_DIALOG==id){
			
			selectDialg=new AlertDialog.Builder(this).setTitle(R.string.select_dialog_title)
			.setItems(R.array.decode_mode_item, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					
					// The clicked item's position in R.array.decode_mode_item is stored directly
					// as the code, so that array's order decides what each number means.
					typeAdapter.isTypeChecked.set(selectIndex, which);
					Global.typeSelectArray.set(selectIndex, which);
					typeAdapter.notifyDataSetChanged();
					
				}				
			})
			.create();
			
			dialog=selectDialg;
		}
		
		return dialog;
	}

}
