/*
 * Lets the user pick an image file from external storage and returns its path to the activity that
 * started it. onCreate builds a grid backed by an adapter, then refreshDisplay shows a spinner
 * dialog and starts a background thread that runs run. run walks every readable directory under
 * external storage, collects image paths into newImgList, and decodes each one into a small bitmap
 * in ImageCache before it sends a completion message. The handler adds the collected paths to the
 * adapter and closes the dialog. Tapping a cell returns that path as the IMAGE_PATH extra with
 * RESULT_OK.
 */
package jp.garlevio.anitopi.kandroid.kanji;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;

import jp.garlevio.anitopi.kandroid.util.ImageCache;

public class ImageGarellyActivity extends Activity implements Runnable{
	/**
	 * Queue of directory paths for a breadth-first walk; it grows while run is still iterating it.
	 */
	private ArrayList<String> dirList = new ArrayList<String>();
	private ArrayList<String> imgList = new ArrayList<String>();
	/**
	 * Written only by the background thread in run; the handler reads it only after run has sent
	 * its completion message.
	 */
	private ArrayList<String> newImgList = new ArrayList<String>();
	private ProgressDialog progressDialog;
	private ImageArrayAdapter adapter;
	private SharedPreferences sharedPreferences;
	
	/**
	 * Created during activity construction on the UI thread, so handleMessage runs there and may
	 * safely touch the adapter and the dialog.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (newImgList.size() > 0){
				for (int i = 0; i < newImgList.size(); i++){
					adapter.add(newImgList.get(i));
				}
			}
			progressDialog.dismiss();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//タイトル非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.image_garelly);
		GridView listView = (GridView) findViewById(R.id.image_grid);
		adapter = new ImageArrayAdapter(this, R.layout.image_garelly, imgList);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// クリックされたアイテムを取得します
				String item = (String) parent.getItemAtPosition(position);
				
				Intent intent = new Intent();
				// The cast selects the CharSequence overload of putExtra, which matches the
				// getCharSequenceExtra call the clock activity uses to read this path.
				intent.putExtra("IMAGE_PATH", (CharSequence) item);
		        setResult(RESULT_OK, intent);
				finish();
			}
	    });
	    
		// Must come after setAdapter, because the handler adds to adapter once the scan finishes.
		refreshDisplay();
	}
	
	private void refreshDisplay() {
		//ダイアログ表示
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("読み込み中...");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		
	    thread = new Thread(this);
        thread.start();
	}
	
	private Thread thread;
	public void run() {
		//外部ストレージ以下のディレクトリを順に走査する
		File file = Environment.getExternalStorageDirectory();
		dirList.add(file.getPath());
		// The loop uses an index so that directories appended during the walk are also visited; a
		// root with subdirectories A and B appends them at indexes 1 and 2, and they are scanned
		// next.
		for (int dirIndex=0; dirList.size() > dirIndex; dirIndex++){
			File subDir = new File(dirList.get(dirIndex));
			String[] subFileName = subDir.list();
			//読み込めないディレクトリは飛ばす
			if (subFileName == null){
				continue;
			}
			
			for(int fileIndex=0; subFileName.length > fileIndex; fileIndex++){
				File subFile = new File(subDir.getPath()+"/"+subFileName[fileIndex]);
				if (subFile.isDirectory()){
					dirList.add(subDir.getPath()+"/"+subFileName[fileIndex]);
				}
				else{
					// Matches on the last three letters in lower case, so a name such as PHOTO.JPG
					// qualifies.
					if (subFile.getName().toLowerCase().endsWith("jpg") ||subFile.getName().toLowerCase().endsWith("gif")
							||subFile.getName().toLowerCase().endsWith("png")){
						newImgList.add(subDir.getPath()+"/"+subFileName[fileIndex]);
					}
				}
			}
		}

		// Decodes every match ahead of time so that later lookups by path find the bitmap already
		// in ImageCache.
		for (int j = 0; j < newImgList.size(); j++){
			String str = newImgList.get(j);
			
			Bitmap image = ImageCache.getImage(str);
			if (image == null) {
				//強制的に75pxにリサイズ
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(str, options);
				final int REQUIRED_WIDTH = 75;
				final int REQUIRED_HEIGHT = 75;
				// For a 4000x3000 photo, scaleW is 4000/75+1 = 54 and scaleH is 3000/75+1 = 41, so
				// scale is 54; the +1 keeps scale at 1 or more for images smaller than 75 px.
				final int scaleW = options.outWidth / REQUIRED_WIDTH + 1;
				final int scaleH = options.outHeight / REQUIRED_HEIGHT + 1;
				final int scale = Math.max(scaleW, scaleH);
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;
				image = BitmapFactory.decodeFile(str, options);
				// Files that fail to decode are not cached, so a later lookup tries them again.
				if (image != null){
					ImageCache.setImage(str, image);
				}
			}
		}
		
		//JOBの完了を通知
		handler.sendEmptyMessage(0);
	}
}
