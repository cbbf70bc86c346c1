/*
 * A full-screen clock that highlights the current hour among twelve labels and shows minutes,
 * seconds, day and year as kanji numerals, in the colours of a selectable theme and over an
 * optional wallpaper. onCreate applies the saved theme, inflates the layout, measures the screen,
 * restores the wallpaper and vertical position, then starts a one-second Timer whose ticks are
 * posted to handler so that setTime runs on the UI thread. The options menu opens the settings
 * screen or the image gallery for a result, and onActivityResult reapplies theme and position or
 * loads the chosen wallpaper. Choices persist in the default SharedPreferences under theme,
 * bgimage, position and time_separator.
 */
package jp.garlevio.anitopi.kandroid.kanji;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class KanjiClockActivity extends Activity{
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int SHOW_SETTING = 0;
	private static final int SHOW_GARELLY = 1;
	private static final int MENU_ID_MENU1 = Menu.FIRST + 1;
	private static final int MENU_ID_MENU2 = Menu.FIRST + 2;
	
	private SharedPreferences sharedPreferences;
    /**
     * Screen size read in onCreate; setClockWallpaper divides by these values, so it must only run
     * after they are set.
     */
    private int maxScrnWidth = 0;
    private int maxScrnHeight = 0;
    
    private Timer timer;
    private Handler handler;
    
    /**
     * The theme name saved just before the settings screen opens, compared afterwards to detect a
     * change.
     */
    String oldThemaName = "";
    
    /**
     * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7, so slot 0 is a
     * placeholder.
     */
    private static final String sWeek[] = {"", "Sun.", "Mon.", "Tue.", "Wed.", "Thu.", "Fri.", "Sat."};
    private static final String kWeek[] = {"", "日", "月", "火", "水", "木", "金", "土"};
    /**
     * Indexed by a single decimal digit from 0 to 9.
     */
    private static final String kNumbers[] = {"零", "壱", "弐", "参", "四", "伍", "六", "七", "八", "九"};
    /**
     * Indexed by Calendar.MONTH, which is 0-based, so index 0 is January.
     */
    private static final String kMonth[] = {"睦月.", "如月.", "弥生.", "卯月.", "皐月.", "水無月", "文月.", "葉月.", "長月.", "神無月", "霜月.", "師走."}; 
    private static final String sMonth[] = {"Jan.", "Feb.", "Mar.", "Apr.", "May", "June", "July", "Aug.", "Sep.", "Oct.", "Nov.", "Dec."};
 
	/** Called when the activity is first created. */
    @SuppressWarnings("static-access")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
      //フルスクリーン表示
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	//保存しておいたテーマを読み込む
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String themaName = sharedPreferences.getString("theme", "Black");
    	// The theme must be applied before setContentView so that the inflated views and the
    	// styled attributes read in setTime take its colours.
    	setApplicationThema(themaName, true);
        
        //タイトル非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before this call, otherwise Android throws when the
        // feature is requested.
        setContentView(R.layout.main);
        
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        maxScrnWidth = disp.getWidth();
        // Taken before setClockWallpaper below, which scales the wallpaper to these dimensions.
        maxScrnHeight = disp.getHeight();
        
        String path = sharedPreferences.getString("bgimage", "");
    	if (path != null && path.length() > 0){
    		setClockWallpaper(path);
    	}
    	
    	setClockPosition();
        
        handler = new Handler();
        startTimer();
    }
    
	private void startTimer() {
		// Cancelling the old timer keeps repeated calls from leaving two timers ticking.
		if(timer != null) {
			timer.cancel();
		}
		// A daemon timer thread, so it does not keep the process alive on its own.
		timer = new Timer(true);
	    timer.schedule(new TimerTask() {
	      @Override
	      public void run() {
	        // Timer tasks run on the timer thread; posting to handler, which was created on the UI
	        // thread in onCreate, moves setTime to the thread that may change views.
	        handler.post(new Runnable() {
	          public void run() {
	        	  setTime();
	          }
		    });
	      }
	    }, 1000, 1000);
	}

	/**
	 * Redraws every clock field from the current local time on each tick; views are looked up by
	 * id on every call, so it still works after onActivityResult re-inflates the layout.
	 */
	private void setTime() {
		//テーマの色属性を取得する
		TypedArray attrs = obtainStyledAttributes(R.styleable.CustomTheme);
		
		//ローカルのカレンダーを取得
		Calendar cal = Calendar.getInstance();

		//現在の年,月,日,時,分,秒,曜日を取得
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
	    int day = cal.get(Calendar.DATE);
	    int hour = cal.get(Calendar.HOUR);//AM/PMで表示
	    int minute = cal.get(Calendar.MINUTE);
	    int second = cal.get(Calendar.SECOND);
	    int week = cal.get(Calendar.DAY_OF_WEEK);
	    
	    TextView min1 = (TextView) findViewById(R.id.min1);
	    TextView min2 = (TextView) findViewById(R.id.min2);
	    TextView sec1 = (TextView) findViewById(R.id.sec1);
	    TextView sec2 = (TextView) findViewById(R.id.sec2);
	    TextView am = (TextView) findViewById(R.id.am);
	    TextView pm = (TextView) findViewById(R.id.pm);
	    TextView date = (TextView) findViewById(R.id.date);
	    TextView week_ = (TextView) findViewById(R.id.week);
	    TextView sep = (TextView) findViewById(R.id.separater);

	    // HOUR is always 0–11, so exactly one branch below matches and both views are set. Hour 0
	    // dims the label for 11, wrapping around; only the previous hour's label is reset, and the
	    // others keep their current colour.
	    TextView nowTime = null;
	    TextView oldTime = null;
	    //現在の時を強調表示し、前の時の表示を戻す
	    if (hour==0) {
	    	oldTime = (TextView) findViewById(R.id.hour11);
	    	nowTime = (TextView) findViewById(R.id.hour0);
	    }else if (hour==1){
	    	oldTime = (TextView) findViewById(R.id.hour0);
	    	nowTime = (TextView) findViewById(R.id.hour1);
	    }else if (hour==2){
	    	oldTime = (TextView) findViewById(R.id.hour1);
	    	nowTime = (TextView) findViewById(R.id.hour2);
	    } else if (hour==3){
	    	oldTime = (TextView) findViewById(R.id.hour2);
	    	nowTime = (TextView) findViewById(R.id.hour3);
	    }else if (hour==4){
	    	oldTime = (TextView) findViewById(R.id.hour3);
	    	nowTime = (TextView) findViewById(R.id.hour4);
	    } else if (hour==5){
	    	oldTime = (TextView) findViewById(R.id.hour4);
	    	nowTime = (TextView) findViewById(R.id.hour5);
	    } else if (hour==6){
	    	oldTime = (TextView) findViewById(R.id.hour5);
	    	nowTime = (TextView) findViewById(R.id.hour6);
	    } else if (hour==7){
	    	oldTime = (TextView) findViewById(R.id.hour6);
	    	nowTime = (TextView) findViewById(R.id.hour7);
	    } else if (hour==8){
	    	oldTime = (TextView) findViewById(R.id.hour7);
	    	nowTime = (TextView) findViewById(R.id.hour8);
	    } else if (hour==9){
	    	oldTime = (TextView) findViewById(R.id.hour8);
	    	nowTime = (TextView) findViewById(R.id.hour9);
	    } else if (hour==10){
	    	oldTime = (TextView) findViewById(R.id.hour9);
	    	nowTime = (TextView) findViewById(R.id.hour10);
	    } else if (hour==11){
	    	oldTime = (TextView) findViewById(R.id.hour10);
	    	nowTime = (TextView) findViewById(R.id.hour11);
	    }
	    oldTime.setTextColor(attrs.getColor(R.styleable.CustomTheme_text_color_disable, Color.TRANSPARENT));
	    nowTime.setTextColor(attrs.getColor(R.styleable.CustomTheme_text_color, Color.TRANSPARENT));

	    //時間のセパレーターを点滅させる
	    if (sharedPreferences.getBoolean("time_separator", false)) {
	    	// With the preference on, visibility flips on each tick, so the separator is shown for
	    	// one second and hidden for the next.
	    	if (sep.getVisibility()==View.VISIBLE){
	    		sep.setVisibility(View.INVISIBLE);
	    	}else{
	    		sep.setVisibility(View.VISIBLE);
	    	}
        }else{
        	// Turning the preference off forces the separator back to visible, even if it was
        	// hidden at the last tick.
        	sep.setVisibility(View.VISIBLE);
        }
	    
	    // Takes the third and fourth characters of the year's decimal text as digits; for a
	    // four-digit year these are its last two digits.
	    int kYear1 = Integer.parseInt(String.valueOf(year).substring(2, 3));
	    int kYear2 = Integer.parseInt(String.valueOf(year).substring(3, 4));
	    
	    int kMonth1 = 0;
	    int kMonth2 = 0;
	    if (month > 9) {
	    	kMonth1 = Integer.parseInt(String.valueOf(month).substring(0, 1));
	    	kMonth2 = Integer.parseInt(String.valueOf(month).substring(1, 2));
	    }
	    else{
	    	kMonth1 = Integer.parseInt(String.valueOf(month).substring(0, 1));
	    }
	    
	    int kDay1 = 0;
	    int kDay2 = 0;
	    // A single-digit day leaves kDay1 at 0, so the 7th renders as kNumbers[0]+kNumbers[7],
	    // while the 23rd gives digits 2 and 3; minutes and seconds follow the same rule.
	    if (day > 9) {
	    	kDay1 = Integer.parseInt(String.valueOf(day).substring(0, 1));
	    	kDay2 = Integer.parseInt(String.valueOf(day).substring(1, 2));	
	    }
	    else{
	    	kDay2 = Integer.parseInt(String.valueOf(day).substring(0, 1));
	    }
	    
    	int kMinute1 = 0;
	    int kMinute2 = 0;
	    if (minute > 9) {
	    	kMinute1 = Integer.parseInt(String.valueOf(minute).substring(0, 1));
	    	kMinute2 = Integer.parseInt(String.valueOf(minute).substring(1, 2));
	    }
	    else{
	    	kMinute2 = Integer.parseInt(String.valueOf(minute).substring(0, 1));
	    }
	    
	    // The month name comes from kMonth, and the year is written as kNumbers[2] and kNumbers[0]
	    // followed by the two digits in kYear1 and kYear2.
	    date.setText(kMonth[month]+" "+kNumbers[kDay1]+kNumbers[kDay2]+". "+kNumbers[2]+kNumbers[0]+kNumbers[kYear1]+kNumbers[kYear2]);
	    week_.setText(sWeek[week]);
	    
	    int kSecond1 = 0;
	    int kSecond2 = 0;
	    if (second > 9) {
	    	kSecond1 = Integer.parseInt(String.valueOf(second).substring(0, 1));
	    	kSecond2 = Integer.parseInt(String.valueOf(second).substring(1, 2));
	    }
	    else{
	    	kSecond2 = Integer.parseInt(String.valueOf(second).substring(0, 1));
	    }
	    
	    min1.setText(""+kNumbers[kMinute1]);
	    min2.setText(""+kNumbers[kMinute2]);
	    sec1.setText(""+kNumbers[kSecond1]);
	    sec2.setText(""+kNumbers[kSecond2]);
	    // HOUR_OF_DAY (0–23) decides AM or PM, which HOUR alone cannot tell.
	    if (cal.get(Calendar.HOUR_OF_DAY) >= 12){
	    	am.setTextColor(attrs.getColor(R.styleable.CustomTheme_text_color_disable, Color.TRANSPARENT));
	    	pm.setTextColor(attrs.getColor(R.styleable.CustomTheme_text_color, Color.TRANSPARENT));
	    }else{
	    	am.setTextColor(attrs.getColor(R.styleable.CustomTheme_text_color, Color.TRANSPARENT));
	    	pm.setTextColor(attrs.getColor(R.styleable.CustomTheme_text_color_disable, Color.TRANSPARENT));
	    }
	}
	
	private void stopTimer() {
		if(timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops further ticks from being posted for an activity that is being
		// destroyed.
		stopTimer();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // oldThemaName was captured in onOptionsItemSelected right before the settings screen
	    // opened.
	    if (requestCode == SHOW_SETTING){
        	//保存しておいたテーマを読み込む
	        String themaName = sharedPreferences.getString("theme", "Black");
	        // The layout is re-inflated only when the theme changed, because setTheme affects only
	        // views created afterwards. Passing false also clears the saved wallpaper path, and
	        // the new layout starts without the wallpaper background.
	        if (!oldThemaName.equals(themaName)){
	        	setApplicationThema(themaName, false);
				setContentView(R.layout.main);
	        }
	        // Runs on every return from settings, since the position can change without a theme
	        // change and a re-inflated layout starts from its XML gravity.
	        setClockPosition();
	    }
	    else if (requestCode == SHOW_GARELLY){
		    // The intent is read only on RESULT_OK, the only case in which the gallery sets
		    // IMAGE_PATH.
		    if (resultCode == RESULT_OK) {
		        String path = (String) intent.getCharSequenceExtra("IMAGE_PATH");
		    	if (path != null && path.length() > 0){
		    		setClockWallpaper(path);
		    	}
		    }
	    }
	}

	private void setClockPosition() {
        //縦の表示位置(Top/Center/Bottom)
        LinearLayout mainView = (LinearLayout) findViewById(R.id.mainView);
    	String vposition = sharedPreferences.getString("position", "Center");
    	// Any other value leaves the gravity as the layout defines it.
    	if (vposition.equals("Top")) {
    		mainView.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.TOP);
        }else if (vposition.equals("Bottom")) {
        	mainView.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM);
        }else if (vposition.equals("Center")) {
        	mainView.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER);
        }
	}	
	
	private void setClockWallpaper(String path) {
		//画面サイズに合わせて間引いて読み込みます
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight without allocating pixels, so image is
		// null here.
		options.inJustDecodeBounds = true;
		Bitmap image = BitmapFactory.decodeFile(path, options);
		final int REQUIRED_WIDTH = maxScrnWidth;
		final int REQUIRED_HEIGHT = maxScrnHeight;
		final int scaleW = options.outWidth / REQUIRED_WIDTH + 1;
		final int scaleH = options.outHeight / REQUIRED_HEIGHT + 1;
		// A 3264x2448 photo on a 720x1280 screen gives scaleW 3264/720+1 = 5 and scaleH
		// 2448/1280+1 = 2, so scale is 5.
		final int scale = Math.max(scaleW, scaleH);
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		image = BitmapFactory.decodeFile(path, options);
		
		// If the second decode returns null, fitImage throws on it and the catch leaves the
		// current background unchanged.
		try {
			//画像を画面のサイズに合わせてリサイズする
			Bitmap newBitmap = fitImage(image, maxScrnWidth, maxScrnHeight, null, false);   
			// Bitmap から Drawable に変換   
			BitmapDrawable bmd = new BitmapDrawable(newBitmap);
	        LinearLayout mainView = (LinearLayout) findViewById(R.id.mainView);
	        mainView.setBackgroundDrawable(bmd);
        } catch (Exception e) {
			e.printStackTrace();
		}  

        //時間表示部分に半透明の黒の背景を設定
        LinearLayout timeView = (LinearLayout) findViewById(R.id.timeView);
        timeView.setBackgroundColor(Color.parseColor("#33000000"));
    	// Storing the path lets onCreate apply the same wallpaper on the next launch.
    	setPreference("bgimage", path);
	}
	
	/**
	 * Scales baseImage to the largest size that fits within width x height with its aspect ratio
	 * kept, then centres it on a new bitmap of exactly that size, using RGB_565 when config is
	 * null; the strips it does not cover become margins.
	 */
	public static Bitmap fitImage(Bitmap baseImage, int width, int height,
            Bitmap.Config config, boolean doRecycleBase) {
		if (null == config) {
			config = Bitmap.Config.RGB_565;
		}
		
		Point resizedP = calculateFitImage(baseImage, width, height, null);
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(baseImage,
		        resizedP.x, resizedP.y, true);
		
		// Recycling the source is up to the caller; setClockWallpaper passes false.
		if (doRecycleBase) {
		        baseImage.recycle();
		}
		
		Bitmap returnBitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(returnBitmap);
		canvas.drawBitmap(resizedBitmap, (width - resizedP.x) / 2,
		        (height - resizedP.y) / 2, null);
		
		resizedBitmap.recycle();
		return returnBitmap;
	}
	
	/**
	 * Returns the size computed below in receiver, or in a new Point when receiver is null; if
	 * either target dimension is 0, the target size is returned unchanged.
	 */
	public static Point calculateFitImage(Bitmap baseImage, int width, int height,
            Point receiver) {
		if (null == receiver) {
		        receiver = new Point();
		}
		
		int dw = width, dh = height;
		
		// アスペクト比を保ったサイズを計算
		if (dw != 0 && dh != 0) {
		    double waspect = (double) dw / baseImage.getWidth();
		    double haspect = (double) dh / baseImage.getHeight();
		    
		    // The smaller ratio wins. For a 1000x500 image into 720x1280, waspect is 0.72 and
		    // haspect is 2.56, so dh becomes 500*0.72 = 360 and dw stays 720; fitImage then draws
		    // it at (0, 460).
		    if (waspect > haspect) {
		            dw = (int) (baseImage.getWidth() * haspect);
		    } else {
		            dh = (int) (baseImage.getHeight() * waspect);
		    }
		    Log.d("imageUtil", "waspect=" + waspect + " haspect=" + haspect
		                    + " dw=" + dw + " dh=" + dh);
		}
		receiver.x = dw;
		receiver.y = dh;
		return receiver;
	}
	
	/**
	 * Names other than the four listed leave the current theme in place; when isFirst is false,
	 * the saved wallpaper path is cleared, so a theme change drops the wallpaper.
	 */
	private void setApplicationThema(String themaName, boolean isFirst){
    	if (themaName.equals("Black")){
        	this.setTheme(R.style.BlackTheme);
        }
        else if (themaName.equals("Red")){
        	this.setTheme(R.style.RedTheme);
        }
        else if (themaName.equals("Green")){
        	this.setTheme(R.style.GreenTheme);
        }
        else if (themaName.equals("Blue")){
        	this.setTheme(R.style.BlueTheme);
        }
        if (!isFirst){
        	setPreference("bgimage", "");
        }
	}
	
	private void setPreference(String key, String value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		// commit writes synchronously; its success result is not checked.
		editor.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// These ids are the ones matched by the switch in onOptionsItemSelected.
		MenuItem item0 = menu.add(0,MENU_ID_MENU1,0,R.string.menu_item0);
		MenuItem item1 = menu.add(0,MENU_ID_MENU2,0,R.string.menu_item1);
		item0.setIcon(android.R.drawable.ic_menu_preferences);
		item1.setIcon(android.R.drawable.ic_menu_gallery);
	    return true;
	}
	    
	// オプションメニューがクリックされた時のイベント処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
	    boolean ret;
	    
	    switch(item.getItemId())
	    {
	    	case MENU_ID_MENU1:
	            ret = true;
	            // Captured before the settings screen launches, so that onActivityResult can tell
	            // whether the theme changed.
	            oldThemaName = sharedPreferences.getString("theme", "Black");
			    intent = new Intent(this, SettingsActivity.class);
			    startActivityForResult(intent, SHOW_SETTING);
	            break;
	            
	        case MENU_ID_MENU2:
	            ret = true;
			    intent = new Intent(this, ImageGarellyActivity.class);
			    startActivityForResult(intent, SHOW_GARELLY);
	            break;
	            
	        default:
	            ret = super.onOptionsItemSelected(item);
	            break;
	    }
	    
	    return ret;
	}
}
