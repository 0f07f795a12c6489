/*
 * Tracks queued tasks in one static table keyed by each task's toString, together with a running
 * total of their step counts and a count of finished tasks. addToTaskList stamps the queue date
 * and adds the task's steps; once the total reaches MaxTaskQueueLength (default 50), it records
 * when the queue filled and switches CommandServer off. removeTaskFromList subtracts the steps,
 * switches the server back on once the total is below the limit, and counts the task as executed.
 * The mutators are static synchronized, so they share the class lock.
 */
package com.cynovan.service.command;

import com.cynovan.service.command.base.WPTask;
import com.cynovan.util.WPProperties;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class CommandServerInfo {
    
    private static int mQueueLength = 0;
    private static int mExecuteTaskCount = 0;
    private static Hashtable mTaskList = new Hashtable();

    public static synchronized void taskExecuted(){
        mExecuteTaskCount += 1;
    }

    public static int getExecutedTaskCount(){
        return mExecuteTaskCount;
    }

    public static Enumeration getTaskList(){
        if (mTaskList != null) {
            return mTaskList.elements();
        }
        return null;
    }

    public static int getTaskQueueLength(){
        return mQueueLength;
    }

    public final static synchronized void incrementQueueLength(int iNum){
        mQueueLength += iNum;
    }

    public final static synchronized void decrementQueueLength(int iNum){
        mQueueLength -= iNum;
    }

    /**
     * Returns the key under which the task was stored, which removeTaskFromList and setStatus
     * expect. Example: with limit 50 and a total of 45, a 5-step task makes 50 and switches the
     * server off.
     */
    public final static synchronized String addToTaskList(WPTask task){
        task.setQueueDate(new Date());
        mTaskList.put(task.toString(), task);
        mQueueLength += task.getStepCount();
        if (mQueueLength >= 
                WPProperties.getInstance().getPropertyInt("MaxTaskQueueLength", 50)) {
            CommandServer.setQueueFullTimeStamp(System.currentTimeMillis());
            CommandServer.setOperationalStatus(false);
        }
        return task.toString();
    }

    public final static synchronized void removeTaskFromList(String taskName){
        WPTask task = (WPTask)mTaskList.get(taskName);
        if (task != null) {
            // Removing that 5-step task drops the total back to 45, below 50, so the server is
            // switched back on.
            mQueueLength -= task.getStepCount();
            mTaskList.remove(taskName);
            if (mQueueLength <
                    WPProperties.getInstance().getPropertyInt("MaxTaskQueueLength", 50)) {
                CommandServer.setOperationalStatus(true);
            }
            taskExecuted();
        }
        else
        {
            System.err.println("CommandServer : Error : Specified task '" + taskName +
                    "' to remove not found in task queue.");
        }
    }

    public static synchronized void setStatus(String taskName, int status){
        WPTask task = (WPTask)mTaskList.get(taskName);
        
        if (task != null) {
            task.setStatus(status);
        }
        else
        {
            System.err.println("CommandServer : Error : Specified task '" + taskName +
                "' to set running status not found in task queue.");
        }
    }
}
