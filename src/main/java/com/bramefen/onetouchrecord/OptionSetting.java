/*
 * Settings screen that loads saved options from the "mainOption" preferences into two seek bars
 * and a switch, keeps edits in static fields through the widget listeners, and writes them back
 * only when OK is pressed. Cancel and the up arrow finish without saving, and the next opening
 * reloads from the preferences. The recording service reads opt1Value and opt5Value from the same
 * file when it builds a recorder or a notification. A button also opens the file-explorer package
 * named in the code, or its store page when that package is not installed.
 */
package com.bramefen.onetouchrecord;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class OptionSetting extends AppCompatActivity {

	/**
	 * Holds the seek bar index, not minutes; both the label here and the recording service turn it
	 * into index*10+10 minutes.
	 */
	private static int opt1Value = 0; //자동녹음 최대시간
	private static int opt2Value = 0;
	private static int opt3Value1 = 0;
	private static int opt3Value2 = 0;
	/**
	 * Notification level index 0, 1 or 2, saved under "opt5Value", where the recording service
	 * maps it to notification visibility and priority.
	 */
	private static int opt5Value = 0;
	private static boolean opt6Value;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_optionsetting);
		init();
	}

	@Override
	public boolean onSupportNavigateUp(){
		finish();
		return super.onSupportNavigateUp();
	}


	private void init(){
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("환경설정");

		// This is the same preference file that the recording service reads and that optOk writes,
		// so the keys used here must match there.
		SharedPreferences mainOptPref = getSharedPreferences("mainOption", MODE_PRIVATE);

		//체크박스의 설정을 불러옴
		opt1(mainOptPref);
		opt2(mainOptPref);
		opt3(mainOptPref);
		opt5(mainOptPref);
		opt6(mainOptPref);
		optOk(mainOptPref);
		ImageButton sunnybank = findViewById(R.id.btnSunnybank);

		final PackageManager pm = getPackageManager();
		sunnybank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The call is used only as an installed check: it throws NameNotFoundException
					// when the package is missing, which routes to the catch and the store prompt.
					pm.getPackageInfo("com.bramefen.simplefileexplorer", PackageManager.GET_ACTIVITIES);
					// A delay of 0 posts the dialog to the main thread queue, so it is shown after
					// the click callback returns.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						public void run()
						{
							new LchDialog(OptionSetting.this, "큰글씨파일탐색기를 실행하시겠습니까?" , "" , "confirm" , ""){
								@Override
								public boolean onOkClicked(String input, String etcStr){
									Intent launchIntent = OptionSetting.this.getPackageManager().getLaunchIntentForPackage("com.bramefen.simplefileexplorer");
									launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									OptionSetting.this.startActivity(launchIntent);
									return true;
								}
							}.show();
						}
					}, 0);
				} catch (PackageManager.NameNotFoundException e) {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						public void run()
						{
							new LchDialog(OptionSetting.this, "큰글씨파일탐색기가 미설치 되어있습니다." , "구글마켓으로 이동 하시겠습니까?" , "confirm" , ""){
								@Override
								public boolean onOkClicked(String input, String etcStr){
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id=com.bramefen.simplefileexplorer"));
									//구글 마켓내 어플리케이션 디테일로 이동 할 수 있는 주소값 (id=패키지명)
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									OptionSetting.this.startActivity(intent);
									return true;
								}
							}.show();
						}
					}, 0);
				}
			}
		});
	}


	private void opt1(SharedPreferences mainOptPref){

		final TextView opt1Sub = findViewById(R.id.opt1Sub);
		SeekBar opt1SeekBar = findViewById(R.id.optSeekBar);
		opt1SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				opt1Value = progress;
				// Index to minutes: progress 3 gives 3*10+10 = 40분, and progress 0 gives 10분.
				opt1Sub.setText((opt1Value*10+10)+"분");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar){

			}
		});
		opt1Value = mainOptPref.getInt("opt1Value", 0);
		opt1SeekBar.setProgress(opt1Value);
		// setProgress does not fire onProgressChanged when the value equals the bar's current
		// progress, so the stored 0 case sets the label directly.
		if(opt1Value == 0){
			opt1Sub.setText("10분");
		}
	}

	private void opt2(SharedPreferences mainOptPref){

	}

	private void opt3(SharedPreferences mainOptPref){
	}

	private void opt5(SharedPreferences mainOptPref){
		final TextView opt5Sub = findViewById(R.id.opt5Sub);
		SeekBar opt5SeekBar = findViewById(R.id.opt5SeekBar);
		opt5SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				opt5Value = progress;
				if(opt5Value == 0){
					opt5Sub.setText("낮음");
				} else if(opt5Value == 1){
					opt5Sub.setText("보통");
				} else if(opt5Value == 2){
					opt5Sub.setText("높음");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar){

			}
		});
		// Default 2 matches the default the recording service uses for this key, so an unsaved
		// setting means the highest level on both sides.
		opt5Value = mainOptPref.getInt("opt5Value", 2);
		opt5SeekBar.setProgress(opt5Value);
		if(opt5Value == 0){
			opt5Sub.setText("낮음");
		}
	}


	private void opt6(SharedPreferences mainOptPref){
		Switch opt6Switch = findViewById(R.id.btn6Value);
		// The switch is reset to false before the listener is attached, so setChecked(true) below
		// is a real change that runs the listener.
		opt6Switch.setChecked(false);
		opt6Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				opt6Value = isChecked;
			}
		});
		if(mainOptPref.getBoolean("opt6Value", true)){
			opt6Switch.setChecked(true);
		}
		// Reading the value again covers a stored false, where no listener call happens, and keeps
		// a value left in the static field by an earlier screen from surviving.
		opt6Value = mainOptPref.getBoolean("opt6Value", true);
	}


	private void optOk(final SharedPreferences mainOptPref){

		findViewById(R.id.optCancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				finish();
			}
		});
		findViewById(R.id.optOk).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){

				// Only these three keys are written, and commit is synchronous, so the values are
				// stored before finish closes the screen.
				SharedPreferences.Editor editor = getSharedPreferences("mainOption", MODE_PRIVATE).edit();
				editor.putInt("opt1Value", opt1Value);
				editor.putInt("opt5Value", opt5Value);
				editor.putBoolean("opt6Value", opt6Value);

				editor.commit();

				lchUtil.tip(getApplicationContext(), "환경설정이 업데이트 되었습니다.");
				finish();
			}
		});
	}

}
