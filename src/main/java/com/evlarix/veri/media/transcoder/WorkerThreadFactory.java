/*
 * Creates a plain thread for each given task, and every thread gets the same name,
 * MediaTranscoder-Worker.
 */
package com.evlarix.veri.media.transcoder;

import java.util.concurrent.ThreadFactory;

class WorkerThreadFactory implements ThreadFactory {

	final TranscodeManager manager;
	WorkerThreadFactory(TranscodeManager manager){
		this.manager = manager;
	}
	
	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, "MediaTranscoder-Worker");
	}

}
