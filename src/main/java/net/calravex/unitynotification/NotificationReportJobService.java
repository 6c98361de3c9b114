/*
 * Drains events stored through UnityNotificationManager by posting them to the report server from
 * a scheduled job. startJobService registers a periodic job with id 1 that repeats every 300000 ms
 * (5 * 60 * 1000) and needs any network. When the job fires, onStartJob starts a worker thread and
 * returns at once. The thread posts the first stored event with
 * NotificationReportService.postEventToServer and removes it only after success, so a failure
 * leaves it and all later events stored for the next run.
 */
package net.calravex.unitynotification;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class NotificationReportJobService  extends JobService {
    public static String TAG = "nora";
    Context mContext;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG,"onStartJob ");
       // Posting happens over the network, so it runs on its own thread instead of the thread that
       // calls onStartJob; that thread reports the end of the work through jobFinished.
       new Thread(new Runnable() {
            @Override
            public void run() {

                LogUtils.getInstance(NotificationReportJobService.this).d(TAG,"onStartJob  run() ");

                // This list is read once, only for the logged count; the loop below reads storage
                // again on each pass.
                ArrayList<NotificationEvent> events =  UnityNotificationManager.getEvents(NotificationReportJobService.this);

                LogUtils.getInstance(NotificationReportJobService.this).d(TAG,"events size "+events.size());
                // Post stored events one by one; stop at the first failure so the rest stay queued
                while(UnityNotificationManager.getEvents(NotificationReportJobService.this).size() > 0) {
                    NotificationEvent firstEvent = UnityNotificationManager.getFirstEvent(NotificationReportJobService.this);
                    if(firstEvent == null){
                        LogUtils.getInstance(NotificationReportJobService.this).d(TAG,"first event is null");
                        continue;
                    }
                    Boolean sucess  = NotificationReportService.postEventToServer(NotificationReportJobService.this,firstEvent);
                    if(sucess){
                        UnityNotificationManager.removeFirstEvent(NotificationReportJobService.this);
                    }else{
                        break;
                    }
                }
                LogUtils.getInstance(NotificationReportJobService.this).d(TAG,"job  finish ");
                // Passing false asks for no retry of this run; the periodic schedule brings the
                // next one.
                jobFinished(params, false);

            }
        }).start();



        // Returning true keeps the job active until the worker thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogUtils.getInstance(this).d(TAG,"onStopJob");

        return false;
    }


    public static void startJobService(Context context){
        ComponentName serviceComponent = new ComponentName(context, NotificationReportJobService.class);
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling with the same id 1 again replaces the existing job, so repeated calls leave a
        // single periodic job.
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent).setPeriodic(5 * 60*1000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        js.schedule(builder.build());
    }
}
