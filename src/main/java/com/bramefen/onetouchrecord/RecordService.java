/*
 * Foreground service that records microphone audio to MPEG-4/AAC files, driven entirely by the
 * action string of each start intent. onStartCommand maps start, widgetstart, stop and widgetstop
 * to recording, close to onDestroy, and anything else to a fresh recorder plus a waiting
 * notification. recording updates the notification before touching the recorder, and noti rebuilds
 * the whole notification each time: its record button re-sends the opposite action to this
 * service, its close button opens MainActivity, and it stores the state under "playType" and may
 * broadcast to WidgetProvider. The recorder field is the shared state; initRecord creates it and
 * each stop sets it to null.
 */
package com.bramefen.onetouchrecord;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.File;

public class RecordService extends Service {
	/**
	 * Non-null from initRecord until a stop or onDestroy releases it; every start goes through
	 * initRecord, which discards any earlier instance first.
	 */
	private MediaRecorder recorder;
	/**
	 * Set in recording and initRecord, and only read for logging in onDestroy.
	 */
	private boolean isRecord=false;
	/**
	 * Length in milliseconds; setMainOption replaces this default at the start of every
	 * initRecord, and this field is read only there, so the stored option always wins.
	 */
	private static int recordMaxTime = 3600000; //녹음 최대시간 기본값
	/**
	 * Static and set lazily in onStartCommand, so it outlives a single service instance; stopNoti
	 * checks it for null.
	 */
	private static NotificationManager notificationManager; //알림바 notification변수
	/**
	 * Created once in onCreate and shared by all instances; recording vibrates through it.
	 */
	private static Vibrator vibrator; //진동 vibrator 기능 생성




	@Override
	public void onCreate(){
		super.onCreate();

		lchUtil.log("RecordService","onCreate");
		if(vibrator == null){
			vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		}
	}


	private void setMainOption(){
		SharedPreferences mainOptPref = getSharedPreferences("mainOption", MODE_PRIVATE);

		// Option index to milliseconds: index 0 gives (0*10+10)*60000 = 600000 (10 min), and index
		// 5 gives 60*60000 = 3600000.
		recordMaxTime =(mainOptPref.getInt("opt1Value",0) *10 +10) * 60000;
	}


	/**
	 * Builds a configured but unprepared recorder; callers must call prepare and start themselves,
	 * as recording does.
	 */
	private void initRecord(){

		setMainOption();

		// A recorder left over from an earlier start or background call is stopped and released
		// first, so its resources are freed before a new one replaces it.
		if(recorder != null){
			try{
				recorder.stop();
				recorder.release();
				recorder = null;
				isRecord=false;
			}catch(Exception e){
				// stop throws when the recorder never started, such as one from the background
				// branch; it is still released, and the field is overwritten just below.
				recorder.release();
			}
		}

		recorder = new MediaRecorder();

		// MediaRecorder needs the audio source before the output format, and the format before the
		// encoder and its rates, all before prepare.
		recorder.setAudioSource( MediaRecorder.AudioSource.MIC);//녹음원 마이크로 지정
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/OneTouchRecord/";
		new File(path).mkdirs();
		// Each recording gets a new file in that folder, named from the current time in yyyy.MM.dd
		// HHmmss form, so files sort by start time.
		recorder.setOutputFile(path + lchUtil.getCurDate("yyyy.MM.dd HHmmss")+ ".mp4");

		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		//녹음 관련 설정값
		recorder.setAudioSamplingRate(44100);//설정 프리퀀시(Hz) 설정
		recorder.setAudioEncodingBitRate(96000);//설정 비트레이트(bps) 설정

		// When this length is reached, the recorder stops capturing and reports
		// MAX_DURATION_REACHED to the listener below.
		recorder.setMaxDuration(recordMaxTime);

		//최대시간 녹음시 recorder를 종료한다.
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener(){
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra){
				if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
					// This ends as a notification-side stop (widgetYn false), so the notification
					// switches back to the record button and WidgetProvider receives the
					// noti.click broadcast.
					recording(false,false);//최대시간에 도달했을때
				}
			}
		});


	}


	/**
	 * startYn selects start or stop. widgetYn only selects the widget state names passed to noti,
	 * which decides whether WidgetProvider gets a broadcast. Any exception, including stop on a
	 * null or unstarted recorder, ends up in the catch and is shown as a tip.
	 */
	private void recording(boolean startYn, boolean widgetYn){
		try{

			if(startYn){ //true면 녹음시작
				if(widgetYn){
					// The notification is updated first, so it shows the recording state even if
					// prepare or start then throws into the catch.
					noti("widgetstart", "원터치녹음 실행 중");
				}else{
					noti("start", "원터치녹음 실행 중");
				}
				this.initRecord();//녹음 초기화

				isRecord=true;
				recorder.prepare();
				recorder.start();
				vibrator.vibrate(100);

				lchUtil.tip(getApplicationContext(), "원터치 녹음이 시작되었습니다.");
				lchUtil.log("원터치 녹음이 시작되었습니다.");
			}else{
				isRecord=false;
				if(widgetYn){
					noti("widgetstop", "원터치녹음 대기 중");
				}else{
					noti("stop", "원터치녹음 대기 중");
				}
				// stop finalizes the file; the recorder is then released and nulled, so the next
				// start builds a new one in initRecord.
				recorder.stop();
				recorder.release();
				recorder = null;
				// Pattern with no repeat (-1): wait 1 ms, then three 100 ms pulses separated by 50
				// ms pauses, which sets it apart from the single 100 ms pulse on start.
				vibrator.vibrate(new long[]{1,100,50,100,50,100},-1);

				lchUtil.tip(getApplicationContext(), "원터치 녹음이 저장되었습니다.");
				lchUtil.log("원터치 녹음이 저장되었습니다.");
			}
		}catch(Exception e){
			lchUtil.log("오디오에러", e.getMessage());
			lchUtil.tip(getApplicationContext(), "원터치녹음이 오류가 발생하였습니다. 앱을 실행해서 확인해주세요.");
		}

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		lchUtil.log("RecordService","onStartCommand",intent.getAction());
		if(notificationManager == null){
			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); //알림바 service 생성
		}

		lchUtil.log("RecordService","onStartCommand recorder",recorder);

		// Notification actions and widget actions share the same start and stop paths; the widget
		// variants differ only in the state passed to noti.
		if("start".equals(intent.getAction())){ //알림바에서 start 플레이시
			recording(true, false);//미디어시작
		}else if("widgetstart".equals(intent.getAction())){ //widget에서 start 플레이시
			recording(true, true);//미디어시작
		}else if("widgetstop".equals(intent.getAction())){ //widget에서 stop 플레이시
			recording(false, true);//미디어종료
		}else if("stop".equals(intent.getAction())){ //알림바에서 stop 플레이시
			recording(false, false);//미디어종료
		}else if("close".equals(intent.getAction())){ //close 요청시
			// Calls onDestroy directly, which stops any recording, removes the notification and
			// stops the service through stopSelf.
			this.onDestroy();//미디어종료
		}else{
			// Any other action, including a launch with no action, prepares a recorder without
			// starting it and shows the waiting notification in the background state.
			this.initRecord();//녹음 초기화
			noti("background", "원터치녹음 대기 중");
		}

		intent.setAction("");

		return START_REDELIVER_INTENT; //서비스가 종료되면 재시작하며 마지막 intent를 다시 전달
	}


	/**
	 * 알림노씬 표시
	 */
	private void noti(String state, String tickerText){
		lchUtil.log("noti", state, tickerText);
		//intent : 클릭시 이동될 위치
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);

		// Fixed request codes keep each PendingIntent slot stable across calls, and
		// FLAG_UPDATE_CURRENT updates an existing match instead of adding another.
		int requestId = 2017092811;     // 리퀘스트아이디
		int notiId = 2017092811;        // 노티아이디
		int playRequestId = 2017092812; // 플레이버튼 리퀘스트아이디
		int closeRequestId = 2017092813; // 닫기버튼 리퀘스트아이디

		// Android 8.0 (API 26) and later require a notification channel, so this branch uses
		// Notification.Builder with the channel id, while older versions use NotificationCompat
		// without one.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ //26이상
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
			                                                        requestId,
			                                                        intent,
			                                                        PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder = new Notification.Builder(getApplicationContext(), "lch.record");

			builder.setSmallIcon(R.mipmap.ic_main); //왼쪽 작은 이미지
			builder.setContentIntent(pendingIntent); //클릭시 이동될 위치
			builder.setWhen(System.currentTimeMillis());
			builder.setTicker(tickerText); //알림 수신시 잠시 나타나는 짧은 메세지
			builder.setContentTitle(tickerText); //title
			builder.setOngoing(true); //상단으로 끌었을때 삭제여부
			builder.setAutoCancel(false);
			builder.setDefaults(Notification.DEFAULT_LIGHTS);  //알람시 라이트
			builder.setSound(null);//알람시 소리

			SharedPreferences mainOptPref = getSharedPreferences("mainOption", MODE_PRIVATE);
			// Same key and default as the settings screen: 0 hides the notification from the lock
			// screen at minimum priority, 1 hides its content there, and 2 shows it at high
			// priority; any other value keeps the builder defaults.
			int featureAlarmValue =  mainOptPref.getInt("opt5Value",2);



			if(featureAlarmValue == 0){
				builder.setVisibility(Notification.VISIBILITY_SECRET);       //낮음
				builder.setPriority(Notification.PRIORITY_MIN);
			}else if(featureAlarmValue == 1){
				builder.setVisibility(Notification.VISIBILITY_PRIVATE);  //보통
				builder.setPriority(Notification.PRIORITY_DEFAULT);
		    }else if(featureAlarmValue == 2){
				builder.setVisibility(Notification.VISIBILITY_PUBLIC);  //높음
				builder.setPriority(Notification.PRIORITY_HIGH);
			}


			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.noti_remoteview);

			//imageView 이미지
			remoteViews.setImageViewResource(R.id.imageView, R.mipmap.ic_main);

			//notiMain 추가
			remoteViews.setTextViewText(R.id.notiMain, tickerText);
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
				remoteViews.setTextColor(R.id.notiMain,getResources().getColor(R.color.block_gray));
			}
			//shared 수정
			SharedPreferences.Editor e = mainOptPref.edit();

			// Waiting states (background, stop, widgetstop) make the record button send start with
			// the record icon, and recording states make it send stop with the stop icon; the
			// state is also saved under "playType".
			Intent playIntent = new Intent(this, RecordService.class);
			//플레이버튼 변경
			if("background".equals(state) || "stop".equals(state) || "widgetstop".equals(state)){
				e.putString("playType", state);
				playIntent.setAction("start");
				remoteViews.setImageViewResource(R.id.btnRecord, R.mipmap.record);
			}else if("start".equals(state) || "widgetstart".equals(state)){
				e.putString("playType", state);
				playIntent.setAction("stop");
				remoteViews.setImageViewResource(R.id.btnRecord, R.mipmap.stop);
			}
			e.commit();

			// Only notification-side states broadcast to WidgetProvider: stop and start send
			// noti.click, background sends app.click, and widgetstart and widgetstop send nothing.
			if("stop".equals(state) || "start".equals(state)){

				Intent wintent = new Intent(this, WidgetProvider.class);
				wintent.setAction("com.bramefen.noti.click");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
								AppWidgetManager.getInstance(this)
					                        .getAppWidgetIds(
							                        new ComponentName(this,
							                                          WidgetProvider.class)));
				sendBroadcast(wintent);
			}else if("background".equals(state)){
				Intent wintent = new Intent(this, WidgetProvider.class);
				wintent.setAction("com.bramefen.app.click");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
								AppWidgetManager.getInstance(this)
					                        .getAppWidgetIds(new ComponentName(this,
								                                                       WidgetProvider.class)));
				sendBroadcast(wintent);
			}
			//버튼 click 추가
			PendingIntent playPendingIntent = PendingIntent.getService(this,
			                                                           playRequestId,
			                                                           playIntent,
			                                                           PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.btnRecord, playPendingIntent);

			/**
			 * 닫기버튼 click 추가
			 */
			// imageView 이미지
			remoteViews.setImageViewResource(R.id.btnClose, R.mipmap.close);

			Intent closeIntent = new Intent(getApplicationContext(), MainActivity.class);
			// The close button opens MainActivity with destroyYn=Y rather than sending close to
			// this service.
			closeIntent.putExtra("destroyYn", "Y");
			PendingIntent closePendingIntent = PendingIntent.getActivity(this,
			                                                             closeRequestId,
			                                                             closeIntent,
			                                                             PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.btnClose, closePendingIntent);

			builder.setContent(remoteViews);

			//긴급알림 SOUND 제거
			NotificationChannel channel = new NotificationChannel("lch.record",
			                                                      "lch.record",
			                                                      NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("record");


			// A null sound on the channel keeps the notification silent on API 26 and later, where
			// the channel's setting governs sound instead of the builder's setSound.
			channel.setSound(null, null);

			//notification 생성
			notificationManager.createNotificationChannel(channel);

			/**
			 * ----------------------------- 노씬스타트
			 */
			startForeground(notiId, builder.build());

		}else{

			// The pre-26 branch repeats the steps above, but posts the notification under a
			// different id than the API 26 branch.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
			                                                        requestId,
			                                                        intent,
			                                                        PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

			builder.setSmallIcon(R.mipmap.ic_main);//왼쪽 작은 이미지
			builder.setContentIntent(pendingIntent);//클릭시 이동될 위치
			builder.setWhen(System.currentTimeMillis());
			builder.setTicker(tickerText);//알림 수신시 잠시 나타나는 짧은 메세지
			builder.setContentTitle(tickerText);//title
			builder.setOngoing(true);  //상단으로 끌었을때 삭제여부
			builder.setAutoCancel(false);
			builder.setDefaults(Notification.DEFAULT_LIGHTS);//알람시 라이트

			SharedPreferences mainOptPref = getSharedPreferences("mainOption", MODE_PRIVATE);
			int featureAlarmValue =  mainOptPref.getInt("opt5Value",2);

			if(featureAlarmValue == 0){
				builder.setVisibility(Notification.VISIBILITY_SECRET);       //낮음
				builder.setPriority(Notification.PRIORITY_MIN);
			}else if(featureAlarmValue == 1){
				builder.setVisibility(Notification.VISIBILITY_PRIVATE);  //보통
				builder.setPriority(Notification.PRIORITY_DEFAULT);
		    }else if(featureAlarmValue == 2){
				builder.setVisibility(Notification.VISIBILITY_PUBLIC);  //높음
				builder.setPriority(Notification.PRIORITY_HIGH);
			}

			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.noti_remoteview);
			remoteViews.setImageViewResource(R.id.imageView, R.mipmap.ic_main);
			remoteViews.setTextViewText(R.id.notiMain, tickerText);

			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
				remoteViews.setTextColor(R.id.notiMain,getResources().getColor(R.color.block_gray));
			}

			//shared 수정
			SharedPreferences.Editor e = mainOptPref.edit();

			Intent playIntent = new Intent(this, RecordService.class);
			//플레이버튼 변경
			if("background".equals(state) || "stop".equals(state) || "widgetstop".equals(state)){
				e.putString("playType", state);
				playIntent.setAction("start");
				remoteViews.setImageViewResource(R.id.btnRecord, R.mipmap.record);
			}else if("start".equals(state) || "widgetstart".equals(state)){
				e.putString("playType", state);
				playIntent.setAction("stop");
				remoteViews.setImageViewResource(R.id.btnRecord, R.mipmap.stop);
			}
			e.commit();

			if("stop".equals(state) || "start".equals(state)){
				Intent wintent = new Intent(this, WidgetProvider.class);
				wintent.setAction("com.bramefen.noti.click");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
								AppWidgetManager.getInstance(this)
					                        .getAppWidgetIds(
							                        new ComponentName(this,
							                                          WidgetProvider.class)));
				sendBroadcast(wintent);
			}else if("background".equals(state)){
				Intent wintent = new Intent(this, WidgetProvider.class);
				wintent.setAction("com.bramefen.app.click");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
								AppWidgetManager.getInstance(this)
					                        .getAppWidgetIds(new ComponentName(this,
								                                                       WidgetProvider.class)));
				sendBroadcast(wintent);
			}
			//버튼 click 추가
			PendingIntent playPendingIntent = PendingIntent.getService(this,
			                                                           playRequestId,
			                                                           playIntent,
			                                                           PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.btnRecord,playPendingIntent);

			//닫기버튼 click 추가
			remoteViews.setImageViewResource(R.id.btnClose,R.mipmap.close);
			Intent closeIntent = new Intent(getApplicationContext(), MainActivity.class);
			closeIntent.putExtra("destroyYn", "Y");
			PendingIntent closePendingIntent = PendingIntent.getActivity(this,
			                                                             closeRequestId,
			                                                             closeIntent,
			                                                             PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.btnClose, closePendingIntent);
			builder.setContent(remoteViews);
			startForeground(2016100303, builder.build());
		}
	}

	/**
	 * 알림바 종료
	 */
	private void stopNoti(){
		lchUtil.log("RecordService stopNoti");

		// Stays null until onStartCommand has run once in this process.
		if(notificationManager != null){
			notificationManager.cancelAll();
		}
		// Passing true also removes the foreground notification.
		stopForeground(true); //foreground 종료
	}




    @Override
    public IBinder onBind(Intent arg0){
	   // Binding is not supported, so the service is driven only through start intents.
	   lchUtil.log("RecordService","onBind");
       return null;
    }

    /**
     * stop() on a recorder that was prepared but never started throws. The catch still releases
     * and drops the recorder so the notification is removed and the service stopped.
     */
    @Override
    public void onDestroy(){
        lchUtil.log("RecordService","onDestroy");
		if(recorder != null){
			try{
				lchUtil.log("onDestroy","녹음실행여부",isRecord);
				recorder.stop();
				recorder.release();
				recorder = null;
				lchUtil.log("onDestroy","녹음저장");
			}catch(Exception e){
				recorder.release();
				recorder = null;
				lchUtil.log("onDestroy 녹음저장 error",e.getMessage());

			}
		}

        // When onDestroy is reached through the close action, stopSelf makes the system call
        // onDestroy again later; recorder is null by then, so only the notification cleanup
        // repeats.
        this.stopNoti(); //알림바 종료.
		this.stopSelf(); //서비스 종료.

        super.onDestroy();
    }
}
