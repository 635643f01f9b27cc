/*
 * Posts local scheduled notifications. onStartCommand reads a JSON schedule from notify.txt in the
 * app's data directory and turns each entry into one or more PushItem records with an absolute
 * next firing time. A background thread started in onCreate calls runTask about once a minute to
 * post the ones that are due. onStartCommand and runTask are both synchronized on the service, so
 * the list is never rebuilt while it is being scanned. Repeating items move forward by their
 * period after firing; one-time items are removed.
 */
package com.valretro.xfsn.BD;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PushService extends Service{
    
	/**
	 * One scheduled notification. id is also the notification id, nextTime is epoch milliseconds,
	 * and delta is the period added after each firing.
	 */
	class PushItem
    {
    	public int id;
    	public String type;
    	public String title;
    	public String text;
    	public long nextTime;
    	public long delta;
    }
    
	/**
	 * Stays null until the first onStartCommand; a runTask call before that throws, and the
	 * polling loop swallows the exception.
	 */
	List<PushItem> PushItems;
	int ID=0;
	/**
	 * Holds the raw first line read from notify.txt.
	 */
	String OBJ="";

    NotificationManager mNotificationManager  = null;
    Notification notify = null;
    PendingIntent pi =null;
    Thread pushMessageThread = null;
    
    /**
     * Both products fit in an int (604,800,000 and 86,400,000, below 2,147,483,647), so this int
     * arithmetic does not overflow before widening.
     */
    long week_delta = 7*24*60*60*1000;
    long day_delta = 24*60*60*1000;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate()
    {
    	System.out.println("PushService::onCreate");
        super.onCreate();
        mNotificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // One polling thread is started per service instance; onDestroy interrupts it.
        pushMessageThread = new Thread(null, mTask,"getPushMessage");
        pushMessageThread.start();
    }

    @SuppressLint({ "SdCardPath", "NewApi" })
	@Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId)
    {
    	System.out.println("PushService::onStartCommand");
    	// Maps schedule days 1 to 7 onto Monday through Sunday, indexed by day minus one.
    	int[] dayFlag={Calendar.MONDAY,Calendar.TUESDAY,Calendar.WEDNESDAY,Calendar.THURSDAY,Calendar.FRIDAY,Calendar.SATURDAY,Calendar.SUNDAY};
    
                
		File f=new File("/data/data/" + this.getPackageName() + "/notify.txt");
		if(f.exists())
		{
        try
        {
			BufferedReader input = new BufferedReader(new FileReader(f));
    		OBJ = input.readLine();
            input.close();      
                    
	        if(PushItems == null)         
	        	PushItems = new ArrayList<PushItem>();         
	        // The list is cleared on every start command, so a new file replaces the schedule
	        // entirely.
	        PushItems.clear();
	        
	        long curTime = System.currentTimeMillis();
	        
        	// Items are numbered 1, 2, 3 and on in creation order; the entry's own "id" value only
        	// has to be present. A weekly entry with three days takes three ids, and numbering
        	// restarts at 1 on each reload.
        	int id=0;
        	// Any exception aborts the whole parse: items built from earlier entries stay in the
        	// list and later entries are dropped.
        	JSONArray js_objs = new JSONArray(OBJ);
        	for (int i = 0; i < js_objs.length(); i++)
        	{
        		JSONObject js_obj = js_objs.getJSONObject(i);
        		if(js_obj.has("id")&&js_obj.has("type"))
        		{
        			// Type "1" entries give "time" as HHmmss.
        			if(js_obj.get("type").toString().equals("1"))//每天
        			{
        				if(!js_obj.has("days"))//没有星期
        				{
        					String dst_time = js_obj.get("time").toString();
        		            int dst_hour = Integer.parseInt(dst_time.substring(0, 2));
        		            int dst_minute = Integer.parseInt(dst_time.substring(2, 4));
        		            int dst_second = Integer.parseInt(dst_time.substring(4, 6));
        					
        					// The next daily firing is today at the given time, with milliseconds
        					// left at the current value. For example, at 20:00 a time of "083000"
        					// is already past today, so it becomes 08:30 tomorrow.
        					Calendar nextCalender = Calendar.getInstance(); 
        	                nextCalender.setTimeInMillis(curTime);
        	                // It starts from now, so today's date is kept.
        	                nextCalender.set(Calendar.HOUR_OF_DAY,dst_hour); 
        	                nextCalender.set(Calendar.MINUTE,dst_minute);  
        	                nextCalender.set(Calendar.SECOND,dst_second);  
        	                long nextTime = nextCalender.getTimeInMillis();
        	                
        	                if(curTime>nextTime)//已过去则顺延一天
        	                	nextTime += day_delta;
        	                
        	    			PushItem item = new PushItem();
        	    			item.id = ++id;
        	    			item.type = js_obj.get("type").toString();
        	    			item.title = js_obj.get("title").toString();
        	    			item.text = js_obj.get("text").toString();
        	    			item.nextTime = nextTime;
        	    			item.delta = day_delta;
        	    			PushItems.add(item);
        				}
        				else//有星期
        				{
        					// Each valid day becomes its own item with a one-week period; days
        					// outside 1 to 7 are skipped without error.
        					JSONArray js_days = js_obj.getJSONArray("days");
        					String dst_time = js_obj.get("time").toString();
        		            int dst_hour = Integer.parseInt(dst_time.substring(0, 2));
        		            int dst_minute = Integer.parseInt(dst_time.substring(2, 4));
        		            int dst_second = Integer.parseInt(dst_time.substring(4, 6));
        		            for(int x=0;x<js_days.length();x++)
        		            {
        		            	int dst_day=Integer.parseInt(js_days.get(x).toString());
        		            	if (dst_day >= 1 && dst_day <= 7)
        		            	{
        		            		Calendar nextCalender = Calendar.getInstance(); 
        		                    nextCalender.setTimeInMillis(curTime);
        		                    // Setting DAY_OF_WEEK moves the date within the current
        		                    // calendar week, which depends on Calendar's first day of the
        		                    // week; a result in the past is pushed a week ahead, so on a
        		                    // Wednesday, day 1 becomes next Monday.
        		                    nextCalender.set(Calendar.DAY_OF_WEEK, dayFlag[dst_day-1]);  
        		                    nextCalender.set(Calendar.HOUR_OF_DAY,dst_hour); 
        		                    nextCalender.set(Calendar.MINUTE,dst_minute);  
        		                    nextCalender.set(Calendar.SECOND,dst_second);  
        		                    long nextTime = nextCalender.getTimeInMillis();
        		                    
        		                    if(curTime>nextTime)//已过去则顺延一周
        		                    	nextTime += week_delta;
        		                    
        		        			PushItem item = new PushItem();
        		        			item.id = ++id;
        		        			item.type = js_obj.get("type").toString();
        		        			item.title = js_obj.get("title").toString();
        		        			item.text = js_obj.get("text").toString();
        		        			item.nextTime = nextTime;
        		        			item.delta = week_delta;
        		        			PushItems.add(item);
        		            	}
        		            }
        				}
        			}
        			else if(js_obj.get("type").toString().equals("2"))//一次点
        			{
        				// Type "2" entries give "time" as yyyyMMddHHmmss; the month is converted
        				// to Calendar's zero-based form.
        				String dst_time = js_obj.get("time").toString();
        			    int dst_year = Integer.parseInt(dst_time.substring(0, 4));
        			    int dst_month = Integer.parseInt(dst_time.substring(4, 6));
        			    int dst_day = Integer.parseInt(dst_time.substring(6, 8));
        			    int dst_hour = Integer.parseInt(dst_time.substring(8, 10));
        			    int dst_minute = Integer.parseInt(dst_time.substring(10, 12));
        			    int dst_second = Integer.parseInt(dst_time.substring(12, 14));
        			            			            
        			    Calendar nextCalender = Calendar.getInstance(); 
        			    nextCalender.setTimeInMillis(curTime);
        			    nextCalender.set(Calendar.YEAR, dst_year);  
        			    nextCalender.set(Calendar.MONTH, dst_month-1);  
        			    nextCalender.set(Calendar.DATE, dst_day);  
        			    nextCalender.set(Calendar.HOUR_OF_DAY,dst_hour); 
        			    nextCalender.set(Calendar.MINUTE,dst_minute);  
        			    nextCalender.set(Calendar.SECOND,dst_second);  
        			    long nextTime = nextCalender.getTimeInMillis();
        			            			            			    
        			    // Only future one-time items are kept; their delta is set, but runTask
        			    // removes them after firing without reading it.
        			    if(curTime<nextTime)//未过期才添加
        			    {
        			    	PushItem item = new PushItem();
        	    			item.id = ++id;
        	    			item.type = js_obj.get("type").toString();
        	    			item.title = js_obj.get("title").toString();
        	    			item.text = js_obj.get("text").toString();
        	    			item.nextTime = nextTime;
        	    			item.delta = week_delta;
        	    			PushItems.add(item);
        			    }
        			}
        		}
        	}
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
		}
		else
		{
			System.out.println("file not existed");
		}

        // run as sticky
        return START_STICKY;
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Interrupting stops the polling loop, and startService asks the system to create the
    	// service again, which runs onCreate and a new thread.
    	pushMessageThread.interrupt();
        Intent service = new Intent(this, PushService.class);
        this.startService(service);
    }
    
    
    Runnable mTask = new Runnable()
    {
        @Override
        public void run()
        {
            // 每分钟检查一次推送
            while(!Thread.currentThread().isInterrupted())
            {
            	try
                {
            		runTask();
                }
                catch(Exception e)
                {
                }
                // Exceptions from runTask are ignored, so one failed scan does not stop polling.
                sleep(60*1000);
            }
        }
    };
    
    public static void sleep(long mseconds)
    {
        try
        {
            Thread.sleep(mseconds);
        } catch (InterruptedException e)
        {
            // Thread.sleep clears the interrupt flag when it throws; setting the flag again lets
            // the loop's isInterrupted check end the thread.
            Thread.currentThread().interrupt();
        }
    }
    
   @SuppressLint("SimpleDateFormat") public synchronized void runTask() throws Exception
	{
	   System.out.println("PushService::runTask");

       	long curTime = System.currentTimeMillis();
       	
       	// An explicit iterator allows type "2" items to be removed during the scan without a
       	// ConcurrentModificationException.
       	Iterator<PushItem> iterator = PushItems.iterator();
       	while(iterator.hasNext())
       	{
       		PushItem item = iterator.next();
       		if(item.type.equals("1"))
       		{
       			if(curTime>=item.nextTime)
       			{
       				// Only one period is added per due check, so an item several periods overdue
       				// fires again on the following checks until nextTime passes the current time.
       				item.nextTime += item.delta;
       				Intent mI = new Intent(this, MainActivity.class);
       		        mI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
       		        // Every notification gets an equivalent PendingIntent (request code 0, same
       		        // intent) that brings up MainActivity with SINGLE_TOP.
       		        pi =PendingIntent.getActivity(this,0,mI,0); 
       		        notify = new Notification.Builder(this)
       		        .setAutoCancel(true)
       		        .setTicker("您有一条新消息")
       		        .setSmallIcon(R.drawable.ic_launcher)
       		        .setContentTitle(item.title)
       		        .setContentText(item.text)
       		        .setDefaults(Notification.DEFAULT_ALL)
       		        .setWhen(System.currentTimeMillis())
       		        .setContentIntent(pi).build();       
       		        // Posting with item.id means a later notification with the same id replaces
       		        // the earlier one.
       		        mNotificationManager.notify(item.id,notify);
       		        System.out.println("PushService::runTask itemid="+item.id);
       			}
       		}
       		else if(item.type.equals("2"))
       		{
       			if(curTime>=item.nextTime)
       			{
       				// Removing the item before posting makes a one-time notification fire once.
       				iterator.remove();
       				Intent mI = new Intent(this, MainActivity.class);
       		        mI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
       		        pi =PendingIntent.getActivity(this,0,mI,0); 
       		        notify = new Notification.Builder(this)
       		        .setAutoCancel(true)
       		        .setTicker("您有一条新消息")
       		        .setSmallIcon(R.drawable.ic_launcher)
       		        .setContentTitle(item.title)
       		        .setContentText(item.text)
       		        .setDefaults(Notification.DEFAULT_ALL)
       		        .setWhen(System.currentTimeMillis())
       		        .setContentIntent(pi).build();       
       		        mNotificationManager.notify(item.id,notify);
       		        System.out.println("PushService::runTask itemid="+item.id);
       			}
       		}
       	}
	}
}
