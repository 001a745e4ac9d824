/*
 * Runs a session: it loads config, calls runStep until status is exiting or exited or the session
 * is cancelled, and turns any exception into session.error. finish runs in the finally block, so
 * it follows both normal exit and failure.
 */
package com.iflytek.msc.session;

import com.iflytek.msc.util.DebugLog;
import com.iflytek.speech.SpeechError;

import java.io.IOException;

final class SessionRunner implements Runnable {
	final Session session;

	SessionRunner(Session session) {
		this.session = session;
	}

	@Override
	public void run() {

		try {
			session.loadConfig();

			while (session.status != Session.Status.exiting && !session.cancelled
					&& session.status != Session.Status.exited) {
				session.runStep();
			}

		} catch (IOException e) {
			e.printStackTrace();
			// IO failures all map to one fixed error code.
			session.error = new SpeechError(14, 30000);
		} catch (SpeechError e) {
			e.printStackTrace();
			session.error = e;
		} catch (InterruptedException e) {
			e.printStackTrace();
			session.error = new SpeechError(e);
		} catch (Exception e) {
			e.printStackTrace();
			session.error = new SpeechError(e);
		} finally {
			if (session.error != null) {
				DebugLog.log(session.getSessionTag() + " occur Error = " + session.error.toString());
			}
			session.finish();
		}
	}
}
