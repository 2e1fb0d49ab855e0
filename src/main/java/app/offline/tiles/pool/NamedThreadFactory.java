/*
 * Creates named non-daemon threads for a pool. Names follow the pattern "P<pool number> <poolName>
 * T-<thread number>". Each thread's run applies the requested Android process priority when it
 * lies in -20..19 and tags the thread's network traffic before running its task.
 */
package app.offline.tiles.pool;

import android.net.TrafficStats;
import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory{
	
	/**
	 * This counter is static, so each factory constructed gets the next pool number: the first
	 * builds "P1 ..." names and the second "P2 ...".
	 */
	private static final AtomicInteger poolCounter = new AtomicInteger(1);
	
	private final ThreadGroup group;
	
	private final AtomicInteger threadCounter = new AtomicInteger(1);
	
	private final String namePrefix;
	
	// Integer.MIN_VALUE 表示不设置线程优先级
	private int priority = Integer.MIN_VALUE;

	
	public NamedThreadFactory(String poolName){
		this(poolName, Integer.MIN_VALUE);
	}
	
	public NamedThreadFactory(int priority, String poolName){
		this(poolName, priority);
	}

	public NamedThreadFactory(String poolName,int priority){
		this.priority = priority;
		final SecurityManager sm = System.getSecurityManager();
		// The thread group comes from the SecurityManager when one is installed, otherwise from
		// the constructing thread.
		group = (sm!=null)?sm.getThreadGroup():Thread.currentThread().getThreadGroup();
		// For example, the third factory with poolName "tiles" names its threads "P3 tiles T-1",
		// "P3 tiles T-2" and so on.
		namePrefix="P"+poolCounter.getAndIncrement()+" "+poolName+" T-";
	}
	

    public Thread newThread(Runnable r) {
        Thread t = new PriorityThread(group, r,
                              namePrefix + threadCounter.getAndIncrement(), 0);
        // A new thread inherits daemon status and Java priority from its creator, so both are
        // reset here.
        if (t.isDaemon())
            t.setDaemon(false);
        if (t.getPriority() != Thread.NORM_PRIORITY)
            t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
    
    private class PriorityThread extends Thread{
    	public PriorityThread(ThreadGroup group, Runnable runnable,String threadName, long stackSize){
    		super(group, runnable, threadName, stackSize);
    	}
    	
    	@Override
    	public void run() {    		
    		try{
    			// The range check matches the nice values Process.setThreadPriority accepts; the
    			// default Integer.MIN_VALUE fails it, so no priority is set.
    			if((priority >= -20)&&(priority <= 19)){
        			Process.setThreadPriority(priority);
        		}
        		// The stats tag attributes this thread's socket traffic in TrafficStats.
        		TrafficStats.setThreadStatsTag(-86);
    			// An Exception thrown by the runnable is caught and dropped, and the thread then
    			// ends normally.
    			super.run();
    		}catch(Exception err){ }
    	}
    }

}
