/*
 * Connects a speech-platform COM wrapper that delivers audio data, held in fSCW, to the engine
 * connector interface, and reports audio data, volume and the sample rate as engine properties.
 * Each speak call escapes the text, queues it and then calls processAudio on the wrapper. The
 * audio data handler is stored here and handed to the wrapper whenever one exists, including each
 * time initialize builds a new one. setRate derives a normal rate and a faster rate for single
 * characters. speak switches the wrapper between the two only when the message length moves to or
 * from 1, and fSingleCharMode tracks which rate the wrapper currently has.
 */
package sh.connector.speechPlatform;

import core.utilities.StackTrace;

import log.common.CascadingLoggerInterface;

import sh.connections.SHAudioDataHandlerInterface;
import sh.connections.SHCustomeHandlersInterface;
import sh.connections.SHEngineConnectorInterface;
import sh.connections.SHEventsListenerInterface;

public class SHConnectorSpeechPlatformAdaptorAudioPlugin implements SHEngineConnectorInterface
{

    private CascadingLoggerInterface log;
    private static final String VOICE_IDENTIFIER_DEFAULT = "Microsoft";
    /**
     * Rate step added for one-character messages before the cap of 10 is applied.
     */
    private static final int SINGLE_CHAR_InCREASED_TTS_RATE = 3;
    private SHSpeechPlatformComWrapperAudioPlugin fSCW;
    private String fPunctuationLevel = "none";
    private String[] fVoiceIdentifiersCache;
    private SHAudioDataHandlerInterface fAudioDataHandler;
    /**
     * Both rates are 0 until setRate is called, so single characters are not sped up before then.
     */
    private int fTTSRate = 0;
    private int fTTSSingleCharRate = 0;
    private boolean fSingleCharMode = false;

    public SHConnectorSpeechPlatformAdaptorAudioPlugin(CascadingLoggerInterface logger)
    {
        log = logger.clone(SHConnectorSpeechPlatformAdaptorAudioPlugin.class);
    }

    @Override
    public boolean initialize()
    {
        try
        {
            if (fSCW == null)
            {
                // createComWrapper is the factory, so subclasses can provide their own wrapper.
                fSCW = createComWrapper(log);
                fSCW.initialize();
                // Passes on a handler that was stored before the wrapper existed, or before close
                // and a new initialize.
                setAudioDataHandler(fAudioDataHandler);
            }
            return true;
        } catch (Exception ex)
        {
            log.error("Error in initialize method:\n" + ex);
            return false;
        }
    }

    /**
     * Creates the COM wrapper; the SAPI 5 subclass returns its own.
     */
    protected SHSpeechPlatformComWrapperAudioPlugin createComWrapper(CascadingLoggerInterface logger)
    {
        return new SHSpeechPlatformComWrapperAudioPlugin(logger);
    }

    @Override
    public boolean close()
    {
        try
        {
            if (fSCW != null)
            {
                fSCW.close();
                // Clearing the field lets checkEngine or initialize build a new wrapper later.
                fSCW = null;
            }
            return true;
        } catch (Exception ex)
        {
            log.error("Error in close method:\n" + ex);
            return false;
        }
    }

    @Override
    public void checkEngine()
    {
        if (fSCW == null)
        {
            initialize();
        }
    }

    @Override
    public String[] getEngineIdentifiers()
    {
        String[] engineIdentifiers = new String[]
        {
            "msp"
        };
        return engineIdentifiers;
    }

    @Override
    public boolean selectEngine(String engineIdentifier)
    {
        return true;
    }

    @Override
    public String[] getVoiceIdentifiers()
    {
        try
        {
            if (fVoiceIdentifiersCache == null)
            {
                // Fetched once and kept for the lifetime of the instance.
                fVoiceIdentifiersCache = fSCW.getAllVoicesWithLanguageCode();
            }
            return fVoiceIdentifiersCache;
        } catch (Exception ex)
        {
            log.error("Error in getVoiceIdentifiers method:\n" + ex);
            return null;
        }
    }

    @Override
    public boolean selectVoice(String voiceIdentifier)
    {
        try
        {
            //remove the language code from voice locale string
            voiceIdentifier = voiceIdentifier.replaceAll(" [a-zA-Z]+ [a-zA-Z]+$", "");
            if (voiceIdentifier.equalsIgnoreCase("default"))
            {
                voiceIdentifier = VOICE_IDENTIFIER_DEFAULT;
            }
            return fSCW.setVoice(voiceIdentifier);
        } catch (Exception ex)
        {
            log.error("Error in selectVoice method:\n" + ex);
            return false;
        }
    }

    @Override
    public String[] getVariantIdentifiers()
    {
        return new String[0];
    }

    @Override
    public boolean selectVariant(String variantIdentifier)
    {
        return true;
    }

    @Override
    public boolean speak(int messageIdentifier, String message, boolean speakSync)
    {
        try
        {
            // single characters are spoken at the increased rate
            if (message.length() == 1)
            {
                // The rate is sent only when the mode changes. With setRate(50), the normal rate
                // is 5 and the single-character rate is 8: "a" sends 8, a second "b" sends
                // nothing, and "hello" sends 5.
                if (!fSingleCharMode)
                {
                    fSCW.rate(fTTSSingleCharRate);
                }
                fSingleCharMode = true;
            } else
            {
                if (fSingleCharMode)
                {
                    fSCW.rate(fTTSRate);
                }
                fSingleCharMode = false;
            }
            // A null message throws at length() above and is reported as false.
            return speak(message, speakSync);
        } catch (Exception ex)
        {
            log.error("Error in speakMessage method:\n" + ex);
            return false;
        }
    }

    private boolean speak(String message, boolean speakSync)
    {
        try
        {
            // if the message contains ampersands
            if (message.contains("&"))
            {
                // Make sure none of them are of the character entities type 
                message = message.replaceAll("&[lL][tT];", "<"); // if &lt; was present, change it to < 
                message = message.replaceAll("&[gG][tT];", ">");
                message = message.replaceAll("&[aA][mM][pP];", "&");

                // If there are still ampersands in there, make them into &amp;s 
                if (message.contains("&"))
                {
                    // Runs before the < and > steps, so the ampersands they add stay single.
                    // Example: "x &AMP; y" becomes "x & y", then "x &amp; y".
                    message = message.replaceAll("&", "&amp;");
                }
            }
            // Change any < or > in the message to lt or gt, resp. 
            if (message.contains("<"))
            {
                message = message.replaceAll("<", "&lt;");
            }
            if (message.contains(">"))
            {
                message = message.replaceAll(">", "&gt;");
            }
            fSCW.speak(message);
            // Called right after each message is queued, so the wrapper handles the audio for that
            // text.
            fSCW.processAudio();

            return true;
        } catch (Exception ex)
        {
            // Logs the full stack trace instead of just the exception text.
            log.error("Error in speak method:\n" + StackTrace.stackToString(ex));
            return false;
        }
    }

    @Override
    public boolean pause()
    {
        try
        {
            fSCW.pause();
            return true;
        } catch (Exception ex)
        {
            log.error("Error in pause method:\n" + ex);
            return false;
        }
    }

    @Override
    public boolean resume()
    {
        try
        {
            fSCW.resume();
            return true;
        } catch (Exception ex)
        {
            log.error("Error in resume method:\n" + ex);
            return false;
        }
    }

    @Override
    public boolean cancel()
    {
        try
        {
            // Before initialize, or after close, there is nothing to cancel and the method still
            // returns true. cancelAll runs on the caller's thread.
            if (fSCW != null)
            {
                fSCW.cancelAll();
            }
            return true;
        } catch (Exception ex)
        {
            log.error("Error in cancel method:\n" + ex);
            return false;
        }
    }

    @Override
    public boolean setPitch(float pitch)
    {
        try
        {
            int ttsPitch = (int) (pitch / 10);
            fSCW.pitch(ttsPitch);
            return true;
        } catch (Exception ex)
        {
            log.error("Error in setPitch: " + ex);
            return false;
        }

    }

    // The single character rate is the speech rate raised by a fixed step, capped at 10.
    @Override
    public boolean setRate(float rate)
    {
        try
        {
            // Examples: 85 gives 8, and the single-character rate 11 is capped to 10. 30 gives 3
            // and 6. Both 5 and -20 give 0 and 0.
            fTTSRate = (int) (rate / 10);
            if (fTTSRate > 0)
            {
                fTTSSingleCharRate = fTTSRate + SINGLE_CHAR_InCREASED_TTS_RATE;
                if (fTTSSingleCharRate > 10)
                {
                    fTTSSingleCharRate = 10;
                }
            } else
            {
                fTTSSingleCharRate = 0;
            }
            fSCW.rate(fTTSRate);
            // The wrapper is now at the normal rate, so the next one-character message sends the
            // single-character rate again.
            fSingleCharMode = false;
            return true;
        } catch (Exception ex)
        {
            log.error("Error in setRate: " + ex);
            return false;
        }
    }

    @Override
    public boolean selectLanguage(String languageCode)
    {
        return true;
    }

    @Override
    public boolean setVolume(float volume)
    {
        try
        {
            // Passed to the wrapper unscaled, with any fraction dropped.
            fSCW.volume((int) volume);
            return true;
        } catch (Exception ex)
        {
            log.error("Error in setVolume: " + ex);
            return false;
        }
    }

    @Override
    public String getProperty(String key)
    {
        // The try covers the sample-rate lookup, which needs the wrapper. With no wrapper, the
        // lookup fails and null is returned.
        try
        {
            if (key == null)
            {
                return null;
            } else if (key.equals("engine.supports.speak.sync"))
            {
                return "true";
            } else if (key.equals("engine.requires.isolation.restart"))
            {
                return "true";
            } else if (key.equals("engine.supports.punctuation"))
            {
                return "true";
            } else if (key.equals("engine.punctuation.level"))
            {
                return (fPunctuationLevel);
            } else if (key.equals("engine.supports.pause.resume"))
            {
                return "true";
            } else if (key.equals("engine.supports.ssml"))
            {
                return "false";
            } else if (key.equals("engine.supports.audio.data") || key.equals("engine.supports.volume"))
            {
                return "true";
            } else if (key.equals("engine.sample.rate"))
            {
                return Integer.toString(fSCW.getSampleRate());
            } else if (key.equals("engine.identifier.default"))
            {
                return "msp";
            } else
            {
                return null;
            }
        } catch (Exception ex)
        {
            log.error("Error in getProperty method:\n" + StackTrace.stackToString(ex));
            return null;
        }
    }

    @Override
    public boolean setProperty(String key, String value)
    {
        try
        {
            if (key == null || value == null)
            {
                return false;
            }

            // Punctuation level is the only key this connector accepts.
            if (!key.equals("engine.punctuation.level"))
            {
                return false;
            }
            if (value.equals("some") || value.equals("most") || value.equals("all"))
            {
                // "most" and "all" are stored as "some"; any other value turns punctuation off and
                // stores "none".
                fSCW.setPunctuation(true);
                fPunctuationLevel = "some";
            } else
            {
                fSCW.setPunctuation(false);
                fPunctuationLevel = "none";
            }
            return true;
        } catch (Exception ex)
        {
            log.error("Error in setProperty method:\n" + StackTrace.stackToString(ex));
            return false;
        }
    }

    @Override
    public boolean setEventsListener(SHEventsListenerInterface ttsModuleEventsListener)
    {
        // Events and custom handlers are not supported, so both setters report false.
        return false;
    }

    @Override
    public boolean setAudioDataHandler(SHAudioDataHandlerInterface audioDataHandler)
    {
        // Stored even when the wrapper is absent, so initialize can apply it later.
        fAudioDataHandler = audioDataHandler;
        // the handler is passed on to the wrapper once initialize creates it
        if (fSCW == null)
        {
            return true;
        }
        // Returns whatever the wrapper reports when it accepts the handler.
        return fSCW.setAudioDataHandler(audioDataHandler);
    }

    @Override
    public boolean setCustomeHandlers(SHCustomeHandlersInterface customeHandlers)
    {
        return false;
    }

    public static boolean isAvailable(CascadingLoggerInterface logger)
    {
        // Asks the wrapper class whether the engine can be used, with no instance needed.
        return SHSpeechPlatformComWrapperAudioPlugin.isAvailable(logger);
    }
}
