/*
 * Starts the game canvas and a background sound thread. requestSound pushes ids onto a 20-slot
 * stack and wakes the thread, which pops the newest id and either vibrates or plays it through the
 * Mobile Media API, subject to a priority check against the playing sound. Queue state is guarded
 * by the playerThread monitor, so startThread must run before any request or reset. stopThread
 * ends the loop by clearing playerThread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GloftDIT2 extends MIDlet implements Runnable {
  public static final long _id = -1L;
  private GameCanvas engine;
  public static Thread playerThread;
  public static int pendingSoundId = -1;
  public static GloftDIT2 instance;
  public static int[] soundQueue = new int[20];
  public static int queueSize = 0;

  /**
   * Priority of the playing sound, set to 10 by stopSound. A new sound interrupts only if its
   * priority value is not above this one.
   */
  public static int currentPriority = 10;

  public static GloftDIT2 getInstance()
  {
    return instance;
  }

  public GloftDIT2()
  {
    instance = this;
    // The canvas makes itself current; a second setCurrent before the first is shown makes
    // MicroEmulator hide the canvas again, which pauses the game for good.
    this.engine = new GameCanvas();
    // The sound loop runs on its own thread, with this MIDlet as its Runnable.
    startThread(this);
  }

  public final void startApp()
  {
    GameCanvas.resume();
  }

  public final void pauseApp()
  {
    this.engine.pause();
  }

  public final void destroyApp(boolean flag)
  {
    GameCanvas.checkPending();
    stopThread();
    super.notifyDestroyed();
  }

  public final void run() {
    runSoundLoop();
  }

  public static void runSoundLoop()
  {
    // wait releases this monitor so requestSound and resetSound can enter; the loop exits once
    // stopThread replaces playerThread.
    synchronized (playerThread) {
      while (Thread.currentThread() == playerThread)
        try {
          if (queueSize == 0) {
            playerThread.wait();
          }
          if (playerThread != null)
          {
            // pendingSoundId is -1 initially and after resetSound, and then playback is stopped
            // instead of popped.
            if (pendingSoundId != -1) {
              // Ids are taken newest first; older ones play on later passes while the queue is not
              // empty.
              int soundId = popSound();
              if (soundId == -1)
              {
                continue;
              }
              // sound id 30 makes the device vibrate instead of playing audio
              if (soundId == 30) {
                if (GameCanvas.effectsEnabled)
                {
                  Display.getDisplay(getInstance()).vibrate(250);
                  System.currentTimeMillis();
                  GameCanvas.currentSound = soundId;
                }
              } else if ((GameCanvas.musicEnabled) && (soundId >= 0) && (GameCanvas.soundStreams != null) && (GameCanvas.getMusicState() != soundId) && ((GameCanvas.currentPlayer == null) || (currentPriority >= GameCanvas.soundPriorities[soundId]) || (GameCanvas.currentPlayer.getState() != Player.STARTED)))
              {
                try
                {
                  // A sound plays only if music is enabled, streams are loaded, getMusicState
                  // differs from the id, and there is no player, the player is not started, or the
                  // id's priority value is not above currentPriority.
                  stopSound();
                  // The stream is rewound because each play builds a new Player from the same
                  // stream.
                  GameCanvas.soundStreams[soundId].reset();
                  GameCanvas.currentPlayer = Manager.createPlayer(GameCanvas.soundStreams[soundId], GameCanvas.soundContentTypes[GameCanvas.soundTypes[soundId]]);

                  GameCanvas.currentPlayer.realize();

                  GameCanvas.currentPlayer.prefetch();
                  ((VolumeControl) GameCanvas.currentPlayer.getControl("VolumeControl")).setLevel(120);

                  if (GameCanvas.soundLoopCounts[soundId] == -1) {
                    GameCanvas.soundLoopCounts[soundId] = -1;
                  }
                  // The loop count comes from requestSound; -1 repeats indefinitely.
                  GameCanvas.currentPlayer.setLoopCount(GameCanvas.soundLoopCounts[soundId]);
                  GameCanvas.currentPlayer.start();
                  currentPriority = GameCanvas.soundPriorities[soundId];

                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                }
                GameCanvas.currentSound = soundId;
              }
            }
            else {
              stopSound();
            }
          }
        }
        catch (InterruptedException ex)
        {
          ex.printStackTrace();
        }
    }
  }

  public static void stopSound()
  {
    if (GameCanvas.currentPlayer != null) {
      try
      {
        GameCanvas.currentPlayer.close();
        GameCanvas.currentPlayer = null;
      } catch (Exception e) {
        ErrorLog.recordError(e, "StopSound-3()");
      }
    }
    // Resetting to 10 lets the next request pass the priority check against a stopped player.
    currentPriority = 10;
  }

  public static void requestSound(int soundId, int loopCount)
  {
    if (soundId == -1) {
      return;
    }
    synchronized (playerThread)
    {
      pendingSoundId = soundId;

      pushSound(soundId);

      // Loop counts are stored only for ids below 30, so the vibrate id 30 gets none.
      if (soundId < 30)
      {
        GameCanvas.soundLoopCounts[soundId] = loopCount;
      }
      playerThread.notifyAll();
    }
  }

  public static void startThread(Runnable runnable)
  {
    playerThread = new Thread(runnable);
    playerThread.start();
  }

  public static void pushSound(int soundId) {
    // Requests beyond 20 pending are dropped.
    if (queueSize >= soundQueue.length)
    {
      return;
    }
    soundQueue[(queueSize++)] = soundId;
  }

  public static int popSound()
  {
    if (queueSize - 1 < 0) {
      return -1;
    }
    return soundQueue[(--queueSize)];
  }

  public static void stopThread()
  {
    // The old reference is kept so the waiting loop can be notified after the field is cleared.
    // Calling requestSound or resetSound afterwards would synchronize on null and throw.
    Thread thread = playerThread;
    synchronized (playerThread) {
      playerThread = null;
      thread.notifyAll();
    }
  }

  public static void resetSound()
  {
    synchronized (playerThread) {
      queueSize = 0;
      pendingSoundId = -1;
      playerThread.notifyAll();
    }
  }
}
