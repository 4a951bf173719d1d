/*
 * Lists the recordings in the OneTouchRecord folder on external storage, plays a tapped one in a
 * VideoView with a media controller, and switches to a checkbox list for deleting files after a
 * long press. init asks for storage and recording permissions one at a time, and
 * onRequestPermissionsResult calls it again after each grant. Only when all are granted does it
 * start RecordService, load the banner ad and bind the VideoView. onStart restarts the service,
 * closes the task when the launch intent asks for it, and redraws the list. The static
 * delActionBar marks delete mode: drawList clears it, setCustomActionbar2 sets it, and
 * onBackPressed reads it.
 */
package com.bramefen.onetouchrecord;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends AppCompatActivity {  
	/**
	 * Display strings, each a file name plus " (hh:mm:ss)" when the duration could be read.
	 * Entries line up with list rows, so the click and delete handlers index it by row position.
	 */
	private static ArrayList<String> nameList; // 녹음 파일 이름 리스트
	/**
	 * Non-null only while the delete action bar is shown; onBackPressed uses it to choose between
	 * leaving delete mode and closing the activity.
	 */
	static View delActionBar; // 삭제용 액션바 뷰
	/**
	 * Set by a long press; while true, item taps update the checked count instead of playing a
	 * file.
	 */
	static boolean mainListMultiYn; // 여러개 선택 여부
	// 광고
	private static AdView mAdView;
	/**
	 * Read by the controller's hide override: false while a clip plays, so the controller stays up
	 * until playback completes or Back sets it true.
	 */
	static boolean playHide = true;
	private static ListView mainList;
	private VideoView vv;
	private MediaController mediaController;
	/**
	 * Created in init only after every permission is granted; until then onStart does not start
	 * the service.
	 */
	private Intent recordService;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		lchUtil.log("onCreate");
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 화면 항상 켜기
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        		|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        		|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        		);

        // May only request a permission and return; the rest of setup then runs from
        // onRequestPermissionsResult.
        init(); // 초기화
	}
	
	
	// 권한 확인
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // init uses request code 1 for every permission. Each grant re-enters init, which asks for
        // the next missing permission, and a denial ends the chain without starting the service.
        switch (requestCode) {
        	 case 1: {
                 // If request is cancelled, the result arrays are empty.
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     // 권한 허용
                	 lchUtil.log("onRequestPermissionsResult 권한 허용");
                	 
                	 // 초기화 진행
                	 init();
                 } else {

                     // 권한 거부
                	 lchUtil.log("onRequestPermissionsResult 권한 거부");
                     
                 }
                 return;
             }
        }
    }
    
    
    @Override
    protected void onStart() {
    	lchUtil.log("onStart");
	    super.onStart();

		// Still null on a first start that is waiting for permissions, so the service is started
		// here only after init has created the intent.
		if(recordService != null) {
			myServiceStart();
		}
	    
	    // When the launching intent carries destroyYn "Y", the record service is stopped and the
	    // whole task is finished.
	    Bundle bundle = getIntent().getExtras();
	    if(bundle != null) {
	    	String destroyYn = bundle.getString("destroyYn", "N");
	    	lchUtil.log("destroyYn", destroyYn);
	    	if("Y".equals(destroyYn)) {
	    		onBackPressed2(true);
	    	}
	    }
	    
		// Looked up and refilled on every start, so files recorded while the activity was stopped
		// show up.
		mainList = findViewById(R.id.mainList);
		this.drawList();
    }
	
	// 녹음 시작
	private void myServiceStart() {
		// From API 26 the service is started with startForegroundService, which expects it to call
		// startForeground soon; older versions use startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(recordService);
		} else {
		    startService(recordService);
		}
	}
	
	// 동영상 플레이 컨트롤러 열기
	private void audioPlay(String name) {
		// The old controller ignores hide while playHide is false, so playHide is forced true
		// before hiding it. It is then dropped so that a fresh controller is built below.
		if(mediaController != null) {
			playHide = true; 
			mediaController.hide();
			mediaController = null;
		}
		if(mediaController == null) {
			mediaController = new MediaController(this) {
                @Override
                public void hide() {
                	// Blocks automatic hiding, such as the controller's own timeout, while a clip
                	// is playing.
                	if(playHide) {
                		super.hide(); // this.hide() 호출하면 무한루프 돌며 stackoverflow exception 발생
                	}
                }
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // Back sets the gate open first so the hide call actually hides, then the key
                    // goes on to the default handling.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    	playHide = true;
                        hide();
                        return super.dispatchKeyEvent(event);
                    }

                    return super.dispatchKeyEvent(event);
                }
            };
		}
		try {
			// An empty name or "reset", which drawList passes, only rebuilds the controller and
			// plays nothing.
			if(! "".equals(name) && ! "reset".equals(name)) {
				vv.setMediaController(mediaController);

				// 길이 부분 제거
				if(name.lastIndexOf(" (") > -1) {
					// Cuts at the last " (" to get the file name, e.g. "rec.mp4 (00:01:05)"
					// becomes "rec.mp4".
					name = name.substring(0, name.lastIndexOf(" ("));
				}

				// Uses the same folder that drawList lists and the delete handler removes from.
				vv.setVideoPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/OneTouchRecord/"+name);
				vv.requestFocus();
				vv.start();
				playHide = false; // 재생 중엔 숨기지 않게
				// Shows the controller 100 ms later with timeout 0, so it stays until it is
				// hidden; a failure there is only logged.
				vv.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							mediaController.show(0);
						} catch(Exception e) {
							lchUtil.log("mediaController.show", e.getMessage());
						}
					}
				},100);
				vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					 
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Reopens the gate so the controller can hide once the clip ends.
						playHide = true; // 재생이 끝나면 숨길 수 있게
						mediaController.hide();
					}
				});
			}
		} catch(Exception e) {
			// Any failure while setting up playback shows a short tip to the user and logs the
			// message.
			lchUtil.tip(getApplicationContext(), "오디오 재생에 실패하였습니다.");
			lchUtil.log("audioPlay", e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	private void drawList() {
		lchUtil.log("drawList");
		// Only recreates the controller; no file is played.
		MainActivity.this.audioPlay("reset"); // 초기화

		// 액션바 마크 세팅
		setCustomActionbar();
		
		// Leaves delete mode before the rows are rebuilt with the plain single-line layout.
		delActionBar = null;
		mainListMultiYn = false;
		// The Handler is bound to the calling main thread, so the list is rebuilt there 100 ms
		// later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	// A new list each time; the adapters below keep a reference to it.
		    	nameList = new ArrayList<String>();
				File recordFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/OneTouchRecord/");

				// Creates the folder if it is missing, so the first run lists an empty folder.
				recordFile.mkdirs();
				// 파일이 있는 경우 폴더 내 파일 이름 리스트 만들기
				if(null != recordFile.listFiles() && recordFile.listFiles().length > 0) {
					for (File f : recordFile.listFiles()) {
						// 파일 길이
						long timeMillis = 0;
						long totSecs = 0;
						long totMins = 0;
						long totHours = 0;
						long sec = 0;
						long min = 0;
						long hour = 0;
						try {
			            	// The duration is read from the file's own metadata; any failure,
			            	// including a missing duration, falls to the catch and lists the bare
			            	// name.
			            	MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			                metaRetriever.setDataSource(f.getAbsolutePath());
			                String durationMeta = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			                metaRetriever.release();
			                timeMillis       = Long.parseLong(durationMeta);
			                // Example: 3,725,000 ms gives totSecs 3725, totMins 62 and totHours 1,
			                // so sec 5, min 2 and hour 1, shown as " (01:02:05)".
			                totSecs     = timeMillis/1000;
			                totMins     = totSecs/60;
			                totHours    = totMins/60;
			                sec         = totSecs-(totMins*60);
			                min       = totMins-(totHours*60);
			                hour   = totHours;
			                // 10 미만은 앞에 0을 붙여 두 자리로 만들기
			                String durationStr = " ("+(hour < 10 ? "0"+hour : hour)+":"+(min < 10 ? "0"+min : min)+":"+(sec < 10 ? "0"+sec : sec)+")";
			                nameList.add(f.getName()+durationStr);
	
						} catch(Exception e) {
							lchUtil.log("getDuration ", e.getMessage());
							// If the duration can't be read, only the bare name is listed, and the
							// " (" stripping leaves it unchanged unless the name itself holds " (".
							nameList.add(f.getName());
						}
					}
					
				} 
		    	
		    	// 내림차순 정렬 
				// Sorts in reverse lexical order of the display text, duration included.
				Collections.sort(nameList, new Descending());		
				
				// Rows use the platform single-line layout, with the text color set to black.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>
					(getApplicationContext(),
					android.R.layout.simple_list_item_1, nameList) {
					@Override
						public View getView(int position, View convertView, ViewGroup parent){
						    View view = super.getView(position, convertView, parent);
					        TextView textView = view.findViewById(android.R.id.text1);
						    textView.setTextColor(Color.BLACK);
						    return view;
						}
				};
				mainList.setAdapter(adapter);
				// In multiple choice mode each tap toggles the row's checked state; in delete mode
				// getCheckCount and the delete handler read those states.
				mainList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						if(! mainListMultiYn) {
							// 녹음 파일 재생
							MainActivity.this.audioPlay(nameList.get(position));
						} else {
							// delActionBar was set by setCustomActionbar2 when the long press
							// entered delete mode.
							TextView delCount = delActionBar.findViewById(R.id.delText);
							delCount.setText(getCheckCount()+"");
						}
					}
				});
				
				// ListView 길게 클릭
				mainList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id) {
						// Swaps in checkbox rows over the same nameList, so positions still map to
						// the same files.
						ArrayAdapter<String> adapter = new ArrayAdapter<String>
							(getApplicationContext(),
							android.R.layout.simple_list_item_multiple_choice, nameList) {
							@Override
								public View getView(int position, View convertView, ViewGroup parent){
								    View view = super.getView(position, convertView, parent);
							        TextView textView = view.findViewById(android.R.id.text1);
								    textView.setTextColor(Color.BLACK);
								    return view;
								}
						};
						mainList.setAdapter(adapter);
						mainListMultiYn = true;
						
						// 삭제 액션바 설정
						setCustomActionbar2();
						
						return false;
					}
				});
		    }
		}, 100);
		
	}

	/**
	 * Permissions are checked in the order write storage, read storage, record audio. The first
	 * missing one is requested and init returns.
	 */
	private void init() {
		// 권한 확인

        // 저장소 쓰기 읽기, 녹음 권한 체크
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            return;
        } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        
		// 전체 액션바
		setCustomActionbar();
		
		// 녹음 서비스 실행
        if(recordService == null) {
        	// One intent is kept for the activity's lifetime; onStart and onBackPressed2 reuse it
        	// to start and stop the service.
        	recordService = new Intent(this, RecordService.class);
        }

	    if(recordService != null) {
	    	myServiceStart();
	    }
       
        // admob init
        showAd();
        // The only place vv is set, so playback works only after init has run to here.
        vv = findViewById(R.id.videoView);
        
    }

	private void showAd() {
		this.showAdmobBanner();
	}
	
	private void showAdmobBanner() {
		// The banner view is made visible only when an ad has loaded.
		mAdView = findViewById(R.id.adView);
        // The completion listener is empty, and the ad request below is sent without waiting for
        // initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
        	@Override
        	public void onInitializationComplete(InitializationStatus status) {}
        });
        AdRequest adRequest = new AdRequest.Builder().build();

		mAdView.loadAd(adRequest);
        
        mAdView.setAdListener(new AdListener() {
			@Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
            	Log.d("lchlog", "showAd onAdOpened");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the ad is closed.
            	Log.d("lchlog", "showAd onAdClosed");
            }
        });
	}

	/**
	 * Puts the main action bar layout in place; its option button opens OptionSetting.
	 */
	private void setCustomActionbar() {
		
        // 커스텀 액션바
        ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(MainActivity.this);
		View mCustomView = mInflater.inflate(R.layout.actionbar_main, null);
		mActionBar.setCustomView(mCustomView);
		
		// 옵션 클릭시
		mCustomView.findViewById(R.id.titleOption).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        // OptionSetting 실행
			        Intent intent = new Intent(getApplicationContext(), OptionSetting.class);
			        startActivity(intent);
				}
		});
		
		// The custom view's parent is the support Toolbar; zeroing its content insets lets the
		// layout fill the bar's width.
		Toolbar toolbar = (Toolbar) mCustomView.getParent();
		toolbar.setContentInsetsAbsolute(0, 0);
		mActionBar.setCustomView(mCustomView);
	}
	
	// 복수 선택시
	private void setCustomActionbar2() {
		
        // 커스텀 액션바
        ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(MainActivity.this);
		// Same setup as setCustomActionbar, but with the delete layout, which has a select-all box
		// and a delete button.
		View mCustomView = mInflater.inflate(R.layout.actionbar_main_filedel, null);
		mActionBar.setCustomView(mCustomView);
		
		// 전체선택
		mCustomView.findViewById(R.id.checkAll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lchUtil.log("checkAll",
						((CheckBox)v).isChecked(),
						mainList.getCount()
				);

				// Sets every row to the box's new state, then refreshes the count.
				boolean isCheck = ((CheckBox)v).isChecked();
				for (int i = 0; i < mainList.getCount(); i++) {
					mainList.setItemChecked(i, isCheck);
				}
				
				TextView delCount = delActionBar.findViewById(R.id.delText);
				delCount.setText(getCheckCount()+"");
			}
		});
		
		// 삭제버튼
		mCustomView.findViewById(R.id.btnDel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lchUtil.log("btnDel", mainList.getCheckedItemPositions());
				
				// 파일 삭제
				String title = "정말 삭제하시겠습니까?";
				// Type "confirm" gives Cancel and OK buttons, and the empty message hides the
				// message text.
				new LchDialog(MainActivity.this,title, "", "confirm", "") {
					@SuppressWarnings("unchecked")
					@Override
					public boolean onOkClicked(String input, String etcStr) {
						// Keys are row positions into nameList; entries with a false value are
						// rows that were unchecked.
						SparseBooleanArray checkedItems = mainList.getCheckedItemPositions();
				        for(int i = 0; i < checkedItems.size(); i++){
				            if (checkedItems.valueAt(i)){
				            	// 파일 명 가져오기
				            	String fileName = nameList.get(checkedItems.keyAt(i));
				            	// 길이 부분 제거
				            	if(fileName.lastIndexOf(" (") > -1) {
									fileName = fileName.substring(0, fileName.lastIndexOf(" ("));
								}
				            	// 파일 삭제
				            	File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/OneTouchRecord/", fileName);
				            	// Only regular files are deleted; names that no longer match a
				            	// file are skipped.
				            	if(file.isFile()) {
					            	lchUtil.log(checkedItems.keyAt(i), fileName);
					            	file.delete();
				            	}
				            }
				        }
				        // The count comes from the checked states, which are still in place
				        // because the list has not been redrawn yet.
				        lchUtil.tip(getApplicationContext(), getCheckCount()+"개 파일이 삭제되었습니다.");
				        
				        // 액션바 리셋
				        onBackPressed();
						
						// Returning true makes LchDialog dismiss the dialog.
						return true;
					}
				}.show();
			}
		});
		
		Toolbar toolbar = (Toolbar) mCustomView.getParent();
		toolbar.setContentInsetsAbsolute(0, 0);
		mActionBar.setCustomView(mCustomView);
		
		// Saved so that onBackPressed and the count updates can find the delete action bar.
		MainActivity.delActionBar = mCustomView;
	}
	
	/**
	 * Counts only true values, because the sparse array keeps false entries for unchecked rows and
	 * its size alone would be too high.
	 */
	private int getCheckCount() {
		SparseBooleanArray checkedItems = mainList.getCheckedItemPositions();
		int checkCount = 0;
        for(int i = 0; i < checkedItems.size(); i++){
        	if (checkedItems.valueAt(i)){
        		checkCount += 1;
        	}
		}
        return checkCount;
	}

	
	// 오름차순 정렬
	class Ascending implements Comparator<String> { 
			@Override 
			public int compare(String a, String b) { 
				return a.compareTo(b); 
			} 
	}
	
	// 내림차순 정렬
	class Descending implements Comparator<String> { 
			@Override 
			public int compare(String a, String b) { 
				// Swapping the arguments reverses the natural order, e.g. "b" sorts before "a";
				// drawList sorts nameList with it.
				return b.compareTo(a); 
			} 
	}


	@Override
	public void onStop() {
		Log.d("lchlog", "onStop");
	      super.onStop();
	}
	// 액티비티가 종료될때
	@Override
	protected void onDestroy() {
		Log.d("lchlog", "onDestroy");
	    super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// In delete mode, Back redraws the plain list instead of leaving the activity.
		if(MainActivity.delActionBar != null) {
			this.drawList();
		} else {
			onBackPressed2(false);
		}
	}
	
	// 액티비티가 종료될때, destroy면 녹음 서비스도 종료
	private void onBackPressed2(boolean destroy) {
		Log.d("lchlog", "onBackPressed2");
		// Back passes false, so the record service keeps running; only the destroyYn path in
		// onStart stops it.
		if(destroy && recordService != null) {
			stopService(recordService);
		}

	    // 백그라운드 종료를 위해 activity stack 초기화
	    ActivityCompat.finishAffinity(this); 
	}
	
	
}
