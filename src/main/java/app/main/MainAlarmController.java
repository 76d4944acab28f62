/*
 * Runs a ringing alarm on the main screen. It looks up the alarm instance by id, starts its audio
 * on the UI thread and shows the snooze panel on the GL thread. It listens for the ALARM_DONE
 * broadcast and turns panel results into snooze or dismiss state-change broadcasts. alarmInstance
 * marks whether an alarm is ringing, and every exit path clears it. The wake timer releases the
 * alarm wake lock once the screen-off timeout has passed since the host's wake time.
 */
package app.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

import alarmdata.AlarmInstance;

import app.host2.AndroidHostController;
import app.host3.Host;
import app.services.CrashlyticsFacade;
import app.snooze.SnoozePanel;

import audio.AlarmAudioController;

import core.DebugFlags;

import startup.AppInit;

import rs.lib.mp.event.ObjectEventListener;

import app.time.GuideTimer;

import trace.Trace;

import kotlin.jvm.internal.Intrinsics;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;

public class MainAlarmController {
  private final MainFragment host;
  private AlarmAudioController alarmAudioController;

  private BroadcastReceiver receiver;

  private GuideTimer wakeTimer;
  /**
   * The starting value is always replaced in the constructor, by the system screen-off timeout or
   * by one minute (60000 ms).
   */
  private long timeoutMillis = 10000L;

  /**
   * The alarm ringing now, or null. Snooze, dismiss and ALARM_DONE clear it, so a later panel
   * result or done broadcast finds null and does nothing.
   */
  private AlarmInstance alarmInstance;

  public MainAlarmController(MainFragment fragment) {
    host = fragment;
    alarmAudioController = new AlarmAudioController(host.getActivity());
    // The default of -1 is returned when the setting is missing, which triggers the one-minute
    // fallback below.
    timeoutMillis = Settings.System.getLong(requireMainActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1L);
    if (timeoutMillis == -1L) {
      timeoutMillis = TimeUnit.MINUTES.toMillis(1);
    }
  }

  private void logAlarm(String s, Object... args) {
    Trace.log("MainAlarmController::" + s, args);
  }


  public boolean isAlarmServiceRunning() {
    return AlarmService.isRunning();
  }

  /**
   * Only releases the alarm wake lock when it is held; nothing else happens here.
   */
  public void finishHostActivity() {
    if (requireMainActivity().isAlarmWakeLockHeld()) {
      requireMainActivity().releaseAlarmWakeLock();
    }
  }

  /**
   * The timer and receiver are dropped first. When an alarm is ringing it is snoozed with source
   * "PAUSE", then completeAlarm runs on the GL thread to cancel a snoozed panel.
   */
  public void pauseAlarm() {
    stopWakeTimer();

    unregisterReceiver2();
    if (alarmInstance != null) {
      snoozeAlarm("PAUSE");
      getHostModel().getGlThreadController().postRunnable(this::completeAlarm);
    }
  }

  /**
   * Needs a non-null alarmInstance, which every caller checks first. The intent is built before
   * the field is cleared because it needs the instance; its reason is "SNOOZE_" plus the source,
   * such as "SNOOZE_PAUSE", with state code 4.
   */
  private void snoozeAlarm(String source) {
    logAlarm("snoozeAlarm: %s", source);
    AppInit.check();
    alarmAudioController.stop();
    if (requireMainActivity().isAlarmWakeLockHeld()) {
      requireMainActivity().releaseAlarmWakeLock();
    }
    Context appContext = requireMainActivity().getApplicationContext();
    Intent newIntent = AlarmStateManager.createStateChangeIntent(appContext, "SNOOZE_" + source, alarmInstance, 4);
    alarmInstance = null;
    requireMainActivity().sendBroadcast(newIntent);
  }

  /**
   * The audio controller is disposed here, so this object cannot play an alarm again afterwards.
   */
  public void dispose() {
    if(DebugFlags.verbose) {
      logAlarm("dispose");
    }
    alarmAudioController.stop();
    alarmAudioController.dispose();
    stopWakeTimer();
    unregisterReceiver2();
  }

  /**
   * Throws IllegalStateException before the host model has loaded. An intent without "_id" is
   * logged and ignored; otherwise the -1 default is never used.
   */
  public void handleAlarmIntent2(Intent intent) {
    if (!Host.shared.isLoadFinished()) {
      throw new IllegalStateException("HostModel is not loaded yet");
    }
    if (!intent.hasExtra("_id")) {
      logAlarm("handleAlarmIntent(), alarm intent has NO alarm instance id");
      return;
    }
    long id = intent.getLongExtra("_id", -1);
    handleAlarmStart2(id);
  }

  public void handleAlarmInstance(AlarmInstance alarmInstance) {
    if (!Host.shared.isLoadFinished()) {
      throw new IllegalStateException("HostModel is not loaded yet");
    }
    handleAlarmStart2(alarmInstance.id);
  }

  /**
   * The receiver is registered before the query, even when no instance is found for the id.
   */
  private void handleAlarmStart2(long alarmInstanceId) {
    registerReceiver();
    alarmInstance = AlarmInstance.query(requireMainActivity().getContentResolver(), alarmInstanceId);
    logAlarm("handleAlarmStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
    if (alarmInstance == null) return; // nothing to do
    // we have an alarm instance
    Intrinsics.checkNotNull(getHostModel().getGlThreadController(), "GL thread controller is null");
    // Audio is queued on the UI thread before the GL check, so the alarm sounds even when the
    // panel cannot be shown.
    requireMainActivity().runOnUiThread(this::showAlarmPrompt);
    if (!getHostModel().isGlThreadReady()) {
      CrashlyticsFacade.reporter.report(new IllegalStateException("GL thread is not ready yet"));
      return;
    }
    // The panel is shown on the GL thread, and startAlarm returns early if the fragment is no
    // longer created.
    getHostModel().getGlThreadController().postRunnable(this::startAlarm);
  }

  private void startAlarm() {
    // Panel work is skipped once the fragment is no longer created (destroyed).
    if (!host.isCreated()) {
      return;
    }
    SnoozePanel panel = getHostModel().getGlView().getHudScreen().getAlarmPromptController();
    panel.onChange.add(alarmPromptListener);
    panel.show();
  }

  private void showAlarmPrompt() {
    alarmAudioController.start(alarmInstance);
  }

  /**
   * Registers at most once while a receiver exists. RECEIVER_NOT_EXPORTED keeps other apps from
   * delivering this broadcast to it.
   */
  private void registerReceiver() {
    if (receiver != null) {
      return;
    }
    logAlarm("registerReceiver");
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if ("deskclock.ALARM_DONE".equals(intent.getAction())) {
          onAlarmDone(intent);
        }
      }
    };
    androidx.fragment.app.FragmentActivity mainActivity = host.requireActivity();
    IntentFilter filter = new IntentFilter("deskclock.ALARM_DONE");
    mainActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

  }

  /**
   * Called when the panel changes, after which the listener removes itself so one shown panel
   * gives one result. It reads the action on the GL thread, then handles it on the UI thread.
   */
  private final ObjectEventListener alarmPromptListener = new ObjectEventListener() {
    @Override
    public void onEvent(Object value) {
      SnoozePanel panel = getHostModel().getGlView().getHudScreen().getAlarmPromptController();
      panel.onChange.remove(this);
      int result = panel.action;
      logAlarm("onAlarmPromptFinish: result=%d", result);
      requireMainActivity().runOnUiThread(() -> handlePromptResult(result));
    }

    private void handlePromptResult(int result) {
      if (!host.isCreated()) {
        return;
      }
      if (alarmInstance == null) {
        return;
      }
      // Result 1 snoozes and finishes the activity, result 2 dismisses, and any other value is
      // ignored.
      if (result == 1) {
        snoozeAlarm("MAIN_DIALOG");
        requireMainActivity().finish();
      } else if (result == 2) {
        dismissAlarm2("MAIN_DIALOG");
      }
    }

  };

  /**
   * Each tick stops the timer. If the wake lock is still held, it compares the time since the
   * host's wake time with the timeout. For example, with a 60000 ms timeout and 45000 ms elapsed,
   * a new timer runs for 15000 ms; at 60000 ms or more the lock is released.
   */
  private ObjectEventListener wakeTimerListener = new ObjectEventListener() {
    @Override
    public void onEvent(Object event) {
      onTick((GuideTimer) event);
    }

    public void onTick(GuideTimer e) {
      if (wakeTimer == null) return;
      logAlarm("onWakeTimerTick::onEvent");
      stopWakeTimer();
      if (requireMainActivity().isAlarmWakeLockHeld()) {
        long duration = System.currentTimeMillis() - host.getWakeTime();
        if (duration >= timeoutMillis) {
          requireMainActivity().releaseAlarmWakeLock();
        } else {
          startWakeTimer(timeoutMillis - duration);
        }
      }
    }
  };

  /**
   * Any running timer is stopped first, so only one exists at a time. The log divides by 1000 as
   * an integer, so 15500 ms shows as 15.
   */
  private void startWakeTimer(long timeoutMillis) {
    logAlarm("startWakeTimer: %d sec", timeoutMillis / 1000);
    stopWakeTimer();

    wakeTimer = new GuideTimer(timeoutMillis, 1);
    wakeTimer.onTick.add(wakeTimerListener);
    wakeTimer.start();
  }

  /**
   * Removing the listener and nulling the field makes a late tick see null and return.
   */
  private void stopWakeTimer() {
    if (wakeTimer == null) return;
    logAlarm("stopWakeTimer");
    wakeTimer.stop();
    wakeTimer.onTick.remove(wakeTimerListener);
    wakeTimer = null;
  }

  /**
   * The receiver is unregistered first, so only the first done broadcast is handled. With no
   * ringing alarm the method only logs.
   */
  private void onAlarmDone(Intent intent) {
    logAlarm("onAlarmDone: %s", intent.getStringExtra("reason"));
    unregisterReceiver2();
    if (alarmInstance == null) {
      logAlarm("onAlarmDone: NO current alarm running!");
      return;
    }
    alarmInstance = null;
    getHostModel().getGlThreadController().postRunnable(this::completeAlarm);
    alarmAudioController.stop();
    if (requireMainActivity().isAlarmWakeLockHeld()) {
      requireMainActivity().releaseAlarmWakeLock();
    }
  }

  private void unregisterReceiver2() {
    if (receiver == null) return;
    logAlarm("unRegisterReceiver");
    host.getActivity().unregisterReceiver(receiver);
    receiver = null;
  }

  /**
   * Runs on the GL thread, does nothing once the fragment is destroyed, and cancels the panel only
   * while it is snoozed.
   */
  private void completeAlarm() {
    if (!host.isCreated()) {
      return;
    }
    SnoozePanel panel = getHostModel().getGlView().getHudScreen().getAlarmPromptController();
    if (panel.isSnoozed()) {
      panel.cancel();
    }
  }

  /**
   * Sends "DISMISS_" plus the source with state code 7. Unlike snooze, the wake lock is not
   * released at once.
   */
  private void dismissAlarm2(String source) {
    logAlarm("dismissAlarm()");
    AppInit.check();
    alarmAudioController.stop();

    Context appContext = requireMainActivity().getApplicationContext();
    Intent newIntent = AlarmStateManager.createStateChangeIntent(appContext, "DISMISS_" + source, alarmInstance, 7);
    alarmInstance = null;

    requireMainActivity().sendBroadcast(newIntent);
    if (requireMainActivity().isAlarmWakeLockHeld()) {
      // start a timer of normal wake timeout. So we make sure the screen will go off
      startWakeTimer(timeoutMillis);
    }
  }

  /**
   * Assumes the host is attached to a MainActivity; otherwise the cast throws ClassCastException,
   * or the result is null when the host is detached.
   */
  private MainActivity requireMainActivity() {
    return (MainActivity) host.getActivity();
  }

  private AndroidHostController getHostModel() {
    return host.getHostController();
  }
}
