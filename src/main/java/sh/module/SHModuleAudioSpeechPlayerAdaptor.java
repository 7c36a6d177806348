package sh.module;

import core.utilities.StackTrace;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHMessageEnvelopeInterface;
import sh.connections.SHModuleInterface;
import sh.connections.SHUpdateParametersInterface;

/**
 * Receives the engine's audio (16-bit little-endian mono) and plays it on the default audio
 * device at the engine's sample rate, or hands it, with the message's envelope, to the audio data
 * handler set on this module. Applies the client's volume (unless the engine does), the rate boost
 * ("engine.use.sonic") and pause, and stops the engine once the message is cancelled or stopped.
 */
public class SHModuleAudioSpeechPlayerAdaptor extends SHModuleBase implements SHAudioDataHandlerInterface
{
   private static final int BOOST_PERIOD_MS = 30; //Rate boost: of every 30 ms of speech...
   private static final int BOOST_KEEP_MS = 20; //...20 ms are kept, so speech is 1.5 times faster

   private volatile SHAudioDataHandlerInterface fAudioDataHandler; //Takes the audio instead of the speaker
   private volatile SHMessageEnvelopeInterface fMessageEnvelope; //Message being spoken
   private volatile SourceDataLine fLine;
   private int fSampleRate = 0;
   private boolean fEngineAppliesVolume = false;
   private float fVolume = 100F; //Client volume 0..100
   private boolean fRateBoost = false;
   private long fBoostPosition = 0; //Samples of the message seen by the rate boost
   private volatile boolean fCancelled = false;
   private volatile boolean fPaused = false;

   public SHModuleAudioSpeechPlayerAdaptor(SHModuleInterface module, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHModuleAudioSpeechPlayerAdaptor.class);
      fModule = module;
      // The engine's audio now comes to processAudio(byte[]) here; the client's handler is kept in
      // fAudioDataHandler and is never passed down.
      fModule.setAudioDataHandler(this);
   }

   public boolean close()
   {
      try
      {
         closeLine();
         return fModule.close();
      }
      catch(Exception ex)
      {
         log.error("Error in close method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Speaks the message and returns once its audio has been played (or the message was cancelled).
    */
   public boolean speak(SHMessageEnvelopeInterface messageEnvelope)
   {
      try
      {
         // Per-message state is reset before the engine starts, so a cancel of the previous
         // message does not end this one and the rate boost begins at the start of a kept part.
         fMessageEnvelope = messageEnvelope;
         fCancelled = false;
         fBoostPosition = 0;
         takeVolume(messageEnvelope.getUpdateParameters());
         // The line may still hold written audio when this returns; the drain below waits for it
         // to be played.
         boolean status = fModule.speak(messageEnvelope);
         SourceDataLine line = fLine;
         if (line != null)
         {
            // A pause stops the line and ends drain early; drain again after the resume
            do
            {
               waitWhilePaused();
               if (fCancelled)
               {
                  // A cancel or stop has already flushed the line, so there is nothing left to
                  // drain.
                  break;
               }
               line.drain();
            }
            while (fPaused);
         }
         return status;
      }
      catch(Exception ex)
      {
         log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Holds the audio (the engine waits in processAudio) until resume.
    */
   public boolean pause()
   {
      try
      {
         // The flag is set before the line stops, so the next processAudio waits instead of
         // writing to a stopped line.
         fPaused = true;
         SourceDataLine line = fLine;
         if (line != null)
         {
            line.stop();
         }
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in pause method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean resume()
   {
      try
      {
         SourceDataLine line = fLine;
         if (line != null)
         {
            // The line is started before waiting callers are woken, so the audio they write next
            // plays at once.
            line.start();
         }
         // notifyAll needs the monitor that waitWhilePaused waits on.
         synchronized(this)
         {
            fPaused = false;
            notifyAll();
         }
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in resume method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean stop()
   {
      try
      {
         // Marked ended before the module is told, so an engine held in a paused processAudio is
         // woken and gets false.
         endMessage();
         return fModule.stop();
      }
      catch(Exception ex)
      {
         log.error("Error in stop method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean cancel()
   {
      try
      {
         endMessage();
         return fModule.cancel();
      }
      catch(Exception ex)
      {
         log.error("Error in cancel method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean setProperty(String key, String value)
   {
      try
      {
         if (key.equals("engine.use.sonic"))
         {
            // Any value but "true" (in any case) turns the boost off; the key is still passed on
            // to the module.
            fRateBoost = "true".equalsIgnoreCase(value);
         }
         return fModule.setProperty(key, value);
      }
      catch(Exception ex)
      {
         log.error("Error in setProperty method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * The handler (null clears it) is kept here; the engine keeps handing its audio to this module.
    */
   public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler)
   {
      fAudioDataHandler = audioDataHandler;
      return true;
   }

   public boolean updateParametersDirectly(SHUpdateParametersInterface updateParameters)
   {
      try
      {
         takeVolume(updateParameters);
         return fModule.updateParametersDirectly(updateParameters);
      }
      catch(Exception ex)
      {
         log.error("Error in updateParametersDirectly method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * @return False once the message is cancelled or stopped, so the engine stops
    */
   public boolean processAudio(byte[] samples)
   {
      try
      {
         waitWhilePaused();
         if (fCancelled)
         {
            return false;
         }
         samples = adjustSamples(samples);
         SHAudioDataHandlerInterface audioDataHandler = fAudioDataHandler;
         SHMessageEnvelopeInterface messageEnvelope = fMessageEnvelope;
         if ((audioDataHandler != null) && (messageEnvelope != null))
         {
            messageEnvelope.setAudio(samples);
            if (audioDataHandler.processAudio(messageEnvelope))
            {
               // Checked again because a cancel may come while the handler runs.
               return !fCancelled;
            }
            // Audio refused by the handler (e.g. no handler for this client) is played instead
         }
         // The line is opened at the first audio that is played, as 16-bit signed little-endian
         // mono at the engine's rate.
         if (fLine == null)
         {
            AudioFormat format = new AudioFormat(fSampleRate, 16, 1, true, false);
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            line.open(format);
            line.start();
            fLine = line;
         }
         fLine.write(samples, 0, samples.length);
         // A cancel during the write also ends the message.
         return !fCancelled;
      }
      catch(Exception ex)
      {
         log.error("Error in processAudio method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Asks the engine for its sample rate; the line is reopened at the next audio when it changed.
    */
   public boolean updateAudioLine()
   {
      try
      {
         // A missing or non-numeric rate throws; the old rate and line are kept and false is
         // returned.
         int sampleRate = Integer.parseInt(fModule.getProperty("engine.sample.rate"));
         fEngineAppliesVolume = "true".equals(fModule.getProperty("engine.supports.volume"));
         if (sampleRate != fSampleRate)
         {
            // Closing lets the next played audio reopen the line at the new rate.
            closeLine();
            fSampleRate = sampleRate;
         }
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in updateAudioLine method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean processAudio(SHMessageEnvelopeInterface messageEnvelope)
   {
      return false;
   }

   private void takeVolume(SHUpdateParametersInterface updateParameters)
   {
      // UNCHANGED keeps the last volume, which then also applies to later messages.
      if (updateParameters.getVolume() != SHUpdateParametersInterface.UNCHANGED)
      {
         fVolume = updateParameters.getVolume();
      }
   }

   private void endMessage()
   {
      fCancelled = true;
      SourceDataLine line = fLine;
      if (line != null)
      {
         // Buffered audio is discarded, and a line stopped by pause is started again so later
         // messages play.
         line.flush();
         line.start();
      }
      synchronized(this)
      {
         // A cancel or stop also ends a pause.
         fPaused = false;
         notifyAll();
      }
   }

   private void waitWhilePaused() throws InterruptedException
   {
      synchronized(this)
      {
         // The loop rechecks after each wake-up, so a spurious wake-up does not end the pause.
         while (fPaused && !fCancelled)
         {
            wait();
         }
      }
   }

   private void closeLine()
   {
      SourceDataLine line = fLine;
      // The field is cleared first, so the next processAudio opens a new line rather than writing
      // to the closed one.
      fLine = null;
      if (line != null)
      {
         line.close();
      }
   }

   /**
    * Scales the samples by the client's volume (when the engine does not) and, with the rate boost
    * on, leaves out the last third of every 30 ms, fading 1 ms at each cut.
    */
   private byte[] adjustSamples(byte[] samples)
   {
      // Volume is only lowered, never raised: 100 or more gives gain 1.
      float gain = (fEngineAppliesVolume || (fVolume >= 100F)) ? 1F : (fVolume / 100F);
      if ((gain == 1F) && !fRateBoost)
      {
         // Nothing to change: the engine's own array is passed on.
         return samples;
      }
      // At 22050 Hz: period 661 samples, keep 441, fade 22 (integer division drops the fractions).
      int period = fSampleRate * BOOST_PERIOD_MS / 1000;
      int keep = fSampleRate * BOOST_KEEP_MS / 1000;
      int fade = fSampleRate / 1000;
      byte[] adjusted = new byte[samples.length];
      int length = 0;
      // A trailing odd byte is dropped.
      for (int i = 0; i + 1 < samples.length; i += 2)
      {
         // A little-endian byte pair becomes signed 16 bits: bytes 0x00, 0xFF give -256.
         float sample = (short) ((samples[i] & 0xff) | (samples[i + 1] << 8)) * gain;
         if (fRateBoost)
         {
            // The position runs on across calls, so the 30 ms pattern continues over chunk
            // boundaries.
            int position = (int) (fBoostPosition++ % period);
            if (position >= keep)
            {
               continue;
            }
            // Distance to the nearer end of the kept part; with fade 22, position 0 is silent and
            // position 11 is at half level.
            int edge = Math.min(position, keep - 1 - position);
            if (edge < fade)
            {
               sample = sample * edge / fade;
            }
         }
         int value = (int) sample;
         // Low byte first keeps the output little-endian.
         adjusted[length++] = (byte) value;
         adjusted[length++] = (byte) (value >> 8);
      }
      // With the boost on, about two thirds of the bytes remain.
      return Arrays.copyOf(adjusted, length);
   }
}
