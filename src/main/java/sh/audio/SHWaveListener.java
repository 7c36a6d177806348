package sh.audio;

import core.utilities.StackTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHMessageEnvelopeInterface;

/**
 * Audio data handler that collects the samples it is handed (16-bit little-endian mono PCM) and
 * writes them to a wave file on save.
 */
public class SHWaveListener implements SHAudioDataHandlerInterface
{
   private CascadingLoggerInterface log;
   private String fOutputFilePath;
   private int fSampleRate;
   private ByteArrayOutputStream fSamples = new ByteArrayOutputStream(); //Samples collected so far

   /**
    * Constructor
    * @param outputFilePath Path of the wave file written by save
    * @param sampleRate Sample rate of the audio in Hz
    * @param logger Logging wrapper
    */
   public SHWaveListener(String outputFilePath, int sampleRate, CascadingLoggerInterface logger)
   {
      log = logger.clone(SHWaveListener.class);

      fOutputFilePath = outputFilePath;
      fSampleRate = sampleRate;
   }

   public boolean processAudio(byte[] samples)
   {
      try
      {
         // A null array throws here and is logged, so the call returns false and nothing is kept.
         fSamples.write(samples, 0, samples.length);
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in processAudio method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   public boolean updateAudioLine()
   {
      // Nothing is played, so there is no line to update.
      return true;
   }

   public boolean processAudio(SHMessageEnvelopeInterface messageEnvelope)
   {
      try
      {
         byte[] samples = messageEnvelope.getAudio();
         // An envelope without audio is not an error; nothing is added.
         if(samples == null)
         {
            return true;
         }

         return processAudio(samples);
      }
      catch(Exception ex)
      {
         log.error("Error in processAudio method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }

   /**
    * Writes the collected samples as a 16-bit mono PCM wave file.
    * @return True if the file was written
    */
   public boolean save()
   {
      try
      {
         // The buffer is never cleared, so a second save writes all earlier samples again plus any
         // added since.
         byte[] samples = fSamples.toByteArray();
         AudioFormat audioFormat = new AudioFormat(fSampleRate, 16, 1, true, false);
         // Length is in frames of 2 bytes. For example, 32000 bytes give 16000 frames, which is
         // one second at 16000 Hz. An odd last byte is dropped.
         AudioInputStream audioInputStream = new AudioInputStream(new ByteArrayInputStream(samples), audioFormat, samples.length / 2);

         AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, new File(fOutputFilePath));
         return true;
      }
      catch(Exception ex)
      {
         log.error("Error in save method:\n" + StackTrace.stackToString(ex));
         return false;
      }
   }
}
