package sh.dev.unused;

import log.common.CascadingLoggerInterface;

import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;
import sh.module.SHModuleBase;

/**
 * Wraps a module so pause discards current speech and resume replays the last message while the
 * module is flagged as handling pause and resume, as the multiplexer reads module.handles.pause.resume;
 * otherwise pause and resume go to the module.
 */
public class SHModulePauseResumeAdaptor extends SHModuleBase {
	
	private boolean fMessagePaused;
	private SHMessageEnvelopeInterface fLastMessageEnvelope;
	private boolean fModuleHandlesPauseResume;
	
	public SHModulePauseResumeAdaptor(final SHModuleInterface module, final CascadingLoggerInterface logger) {
		super();
		fMessagePaused = false;
		fModuleHandlesPauseResume = true;
		
		this.log = logger.clone(SHModulePauseResumeAdaptor.class);
		
		fModule = module;
	}

	@Override
	public boolean speak(final SHMessageEnvelopeInterface messageEnvelope) {
		return processSync(messageEnvelope);
	}

	private boolean processSync(final SHMessageEnvelopeInterface messageEnvelope) {
		synchronized (this) {
			try {
				// Blocks new speak calls while paused; resume clears the flag and wakes them.
				while(fMessagePaused) {
					wait();
				}
			} catch (InterruptedException e) {
				// Interrupted while paused: the message is not spoken and the interrupt is kept.
				Thread.currentThread().interrupt();
				return false;
			}
			
			// Remembered so resume can restart the message that pause cancelled.
			fLastMessageEnvelope = messageEnvelope;

			fModule.speak(messageEnvelope);
		}

		return true;
	}

	@Override
	public boolean pause() {
		if(!fModuleHandlesPauseResume) {
			return fModule.pause();
		}
		
		// Cancelling after a successful pause drops the partly spoken message; resume speaks it
		// again from the start.
		if(fModule.pause()) {
			fMessagePaused = true;

			fModule.cancel();

			return true;
		}
		
		return false;
	}

	@Override
	public boolean resume() {
		if(!fModuleHandlesPauseResume) {
			return fModule.resume();
		}
		
		// Cancel after resume clears leftover output before the saved message is replayed once and
		// forgotten.
		fModule.resume();
		
		fModule.cancel();
		
		if(fLastMessageEnvelope != null) {
			fModule.speak(fLastMessageEnvelope);
			
			fLastMessageEnvelope = null;
		}
		
		fMessagePaused = false;
		
		synchronized (this) {
			notifyAll();
		}
		
		return true;
	}

	@Override
	public boolean setProperty(String key, final String value) {
		if(key == null || value == null) {
			return false;
		}
		
		// Keys match case-insensitively, and the lowercased key is what reaches the wrapped
		// module.
		key = key.toLowerCase();

		if(key.equals("module.handles.pause.resume")) {
			// Any value other than "true", ignoring case, makes pause and resume pass straight
			// through to the module.
			fModuleHandlesPauseResume = value.equalsIgnoreCase("true");
		}
		
		return fModule.setProperty(key, value);
	}
}
