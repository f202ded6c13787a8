/*
 * Drives a live skope sketch with a generated stereo tone and checks its scope display, its key
 * commands and its trigger capture. start() writes the tone to a WAV, names it in the linein.file
 * property that LineInStub reads, and launches the sketch with a subclass that records exits and
 * drawn text into the shared statics. Tests then post key and mouse events, redraw single frames,
 * and read pixels or private fields through the helpers. They share one sketch whose settings
 * carry over from test to test, so @Order fixes their sequence. JUnit gives the unordered capture
 * test a default order of Integer.MAX_VALUE / 2, so it runs before the escape test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ddf.minim.AudioListener;
import ddf.minim.Minim;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// One skope sketch, started on the line-in stand-in as a user starts it, serves the tests in
// order; after calibration it stops looping and each test draws the frames it needs.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SkopeTest {
  static skope sketch;
  static boolean exited;
  /**
   * Written from the sketch's drawing thread and read by the test thread, so it is volatile.
   */
  static volatile String lastText;

  @BeforeAll
  static void start() throws Exception {
    // 0.1 s that loops without a seam: A a 440 Hz sine of 0.5 on a DC offset of 0.25, B a 1 kHz
    // square of 0.2 on -0.1.
    int frames = 4410;
    // There are four bytes per frame: 16-bit little-endian A (left), then B (right).
    byte[] bytes = new byte[frames * 4];
    for (int i = 0; i < frames; i++) {
      // The peak is 0.75 * 32767 = 24575, which fits in a short. 4410 samples hold exactly 44
      // cycles of 440 Hz, so the loop has no seam.
      int a = (int) (32767 * (0.25 + 0.5 * Math.sin(2 * Math.PI * 440 * i / 44100)));
      // Integer division flips every 22.05 samples, which is a 1 kHz square. It toggles between
      // 0.1 and -0.3, and its 200 half-periods in 4410 samples also join without a seam.
      int b = (int) (32767 * ((i * 2000 / 44100) % 2 == 0 ? 0.1 : -0.3));
      bytes[4 * i] = (byte) a;
      bytes[4 * i + 1] = (byte) (a >> 8);
      bytes[4 * i + 2] = (byte) b;
      bytes[4 * i + 3] = (byte) (b >> 8);
    }
    File signal = File.createTempFile("signal", ".wav");
    signal.deleteOnExit();
    AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    // The stream length is given in frames, not bytes.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, frames), AudioFileFormat.Type.WAVE, signal);
    System.setProperty("linein.file", signal.getPath());
    sketch = new skope() {
      // Replacing exitActual means ESC only sets a flag and the test JVM keeps running.
      protected void exitActual() { exited = true; }
      // Keeps the last string drawn, so the readout value can be parsed.
      public void text(String s, float x, float y) { lastText = s; super.text(s, x, y); }
    };
    // Waiting for two frames ensures setup has finished and at least one draw has run.
    PApplet.runSketch(new String[] { "skope" }, sketch);
    while (sketch.frameCount < 2) Thread.sleep(10);
  }

  static void press(char key) {
    // The arguments are native event, time, action, modifiers, key and keyCode. Tests assert the
    // effect straight after pressing, which relies on the sketch no longer looping.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, key));
  }

  static void frame() throws InterruptedException {
    int count = sketch.frameCount;
    // With the loop stopped, redraw asks for exactly one frame, and the wait ends when frameCount
    // advances.
    sketch.redraw();
    while (sketch.frameCount == count) Thread.sleep(5);
  }

  // Draws a frame, which re-arms the trigger, and waits for a new trace; the next frame draws it.
  static void capture() throws InterruptedException {
    frame();
    // A 512-sample buffer lasts about 11.6 ms at 44.1 kHz, so 150 ms leaves room for a trigger and
    // a full trace.
    Thread.sleep(150);
  }

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    // Needed because the tests read private arrays of the renderer.
    f.setAccessible(true);
    return f.get(o);
  }

  // First and last row below the readouts that hold a pixel the colour test accepts (-1 if none).
  interface Colour { boolean is(int r, int g, int b); }
  static final Colour RED = (r, g, b) -> r > 150 && g < 100 && b < 100;
  static final Colour GREEN = (r, g, b) -> g > 150 && r < 100 && b < 100;
  static final Colour WHITE = (r, g, b) -> r > 200 && g > 200 && b > 200;
  /**
   * Pink needs red well above green, which keeps it apart from white.
   */
  static final Colour PINK = (r, g, b) -> r > 200 && g > 110 && b > 110 && r - g > 40;

  static int[] rows(Colour c, int x0, int x1, int y0, int y1) {
    // Copies the current frame into pixels. Rows y0 to y1 and columns x0 to x1 are scanned with
    // the upper bounds excluded.
    sketch.loadPixels();
    int first = -1, last = -1;
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1; x++) {
        int p = sketch.pixels[y * sketch.width + x];
        // Splits the ARGB int into its red, green and blue bytes.
        if (c.is(p >> 16 & 255, p >> 8 & 255, p & 255)) {
          if (first < 0) first = y;
          last = y;
        }
      }
    return new int[] { first, last };
  }

  static int[] trace(Colour c) {
    // Scans the full width below row 50, which leaves out the readouts.
    return rows(c, 0, 512, 50, 512);
  }

  @Test @Order(1)
  void startTakesStereoLineInWithCalibratorThenFilterAndFont() {
    assertEquals(512, sketch.width);
    assertEquals(Minim.STEREO, sketch.in.type());
    assertEquals(512, sketch.in.bufferSize());
    assertSame(sketch.cal, sketch.in.getEffect(0));
    assertSame(sketch.lpf, sketch.in.getEffect(1));
    assertEquals(20000, sketch.lpf.frequency());
    assertEquals(12, sketch.waveform.font.getSize());
  }

  @Test @Order(2)
  void calibrationRemovesEachDcOffsetThenSlowsTo05Hz() throws Exception {
    // The calibrate counter is still positive while the 4 Hz calibrator runs.
    assertTrue(sketch.calibrate > 0);
    assertEquals(4, sketch.cal.getFreq());
    double[] sum = new double[3];
    sketch.in.addListener(new AudioListener() {
      public void samples(float[] s) {}
      public void samples(float[] a, float[] b) {
        for (int i = 0; i < a.length; i++) {
          sum[0] += a[i];
          sum[1] += b[i];
        }
        sum[2] += a.length;
      }
    });
    // Polls for up to 400 * 25 ms = 10 s.
    for (int i = 0; i < 400 && sketch.calibrate > 0; i++) Thread.sleep(25);
    assertEquals(0, sketch.calibrate);
    sketch.noLoop();
    frame(); // may be the frame that was under way
    frame();
    assertEquals(0.5F, sketch.cal.getFreq());
    // Sums restart after calibration, so only the settled 0.5 Hz stage is measured. The test
    // expects the listener to see the samples after the effects, so the means of 0.25 and -0.1
    // must fall to within 0.01 of zero.
    sum[0] = sum[1] = sum[2] = 0;
    Thread.sleep(1000);
    assertEquals(0, sum[0] / sum[2], 0.01);
    assertEquals(0, sum[1] / sum[2], 0.01);
  }

  @Test @Order(3)
  void bothTracesAreDrawnEachScaledToItsOwnPeak() throws Exception {
    capture();
    frame();
    // The trace must span nearly all of rows 50 to 511, which shows it was scaled to its own peak.
    assertTrue(trace(RED)[0] < 60 && trace(RED)[1] > 500);
    assertTrue(trace(GREEN)[0] < 60 && trace(GREEN)[1] > 500);
  }

  @Test @Order(4)
  void pointerOverTheTraceShowsItsReadout() throws Exception {
    // The pointer at (100, 200) is 56 px above the centre line at 256.
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, 100, 200, PApplet.LEFT, 0));
    frame();
    assertTrue(rows(PINK, 120, 220, 145, 180)[0] >= 0);
    // 56 px above the centre line is 56/256 of A's 0.5 V peak, as the trace is drawn: 109 mV.
    assertEquals(109.4, Float.parseFloat(lastText.split(" ")[0]), 3);
    // Moving the pointer to the corner must remove the readout box.
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, 0, 0, PApplet.LEFT, 0));
    frame();
    assertEquals(-1, rows(PINK, 120, 220, 145, 180)[0]);
  }

  @Test @Order(5)
  void filterKeysRemoveAndAddTheLowPass() {
    press('f');
    assertFalse(sketch.in.hasEffect(sketch.lpf));
    press('F');
    // Re-adding puts the filter back after the calibrator, at index 1.
    assertSame(sketch.lpf, sketch.in.getEffect(1));
  }

  @Test @Order(6)
  void channelKeysHideAndShowEachTrace() throws Exception {
    press('a');
    capture();
    frame();
    assertEquals(-1, trace(RED)[0]);
    assertTrue(trace(GREEN)[0] >= 0);
    // A is shown again before B is hidden, so each capture has one channel visible.
    press('A');
    press('b');
    capture();
    frame();
    assertTrue(trace(RED)[0] >= 0);
    assertEquals(-1, trace(GREEN)[0]);
    press('B');
  }

  @Test @Order(7)
  void commonGainScalesBothByTheLargerPeak() throws Exception {
    press('G');
    capture();
    frame();
    // B's 0.2 on A's 0.5 scale: 102 px either side of the centre line.
    assertTrue(trace(GREEN)[0] > 120 && trace(GREEN)[1] < 392);
    // A, being the larger peak, still fills the height.
    assertTrue(trace(RED)[1] > 500);
    press('g');
    capture();
    frame();
    assertTrue(trace(GREEN)[1] > 500);
  }

  @Test @Order(8)
  void triggerLevelStepsByFourPercentJumpsZeroAndStaysWithinOne() {
    skope.WaveformRenderer w = sketch.waveform;
    press('l');
    // One 'l' from the starting +1e-5 jumps straight to -1e-5. The next is a 4% step to -1.04e-5.
    assertEquals(-0.00001F, w.getTriggerLevel());
    press('l');
    assertEquals(-0.0000104F, w.getTriggerLevel(), 1e-10);
    press('L');
    assertEquals(0.00001F, w.getTriggerLevel());
    press('L');
    assertEquals(0.0000104F, w.getTriggerLevel(), 1e-10);
    // 0.99 * 1.04 = 1.0296, which is held at 1. The same holds at -1.
    w.setTriggerLevel(0.99F);
    press('L');
    assertEquals(1, w.getTriggerLevel());
    w.setTriggerLevel(-0.99F);
    press('l');
    assertEquals(-1, w.getTriggerLevel());
    // Restores the starting level for the slope and capture tests.
    w.setTriggerLevel(0.00001F);
  }

  @Test @Order(9)
  void slopeKeysTriggerOnFallingThenRisingEdge() throws Exception {
    float[] a = (float[]) field(sketch.waveform, "channelA");
    press('-');
    capture();
    // Near its zero crossing, the calibrated 0.5 sine moves about 0.031 per sample, so 20 samples
    // along it has fallen well over 0.1.
    assertTrue(a[0] < 0.00001F && a[20] < a[0] - 0.1F);
    press('+');
    capture();
    assertTrue(a[0] > 0.00001F && a[20] > a[0] + 0.1F);
  }

  @Test @Order(10)
  void skipAndRateKeysSetTheDecimationAndTheCutoffFollows() {
    skope.WaveformRenderer w = sketch.waveform;
    press('T');
    assertEquals(2, w.getSkip());
    // The cutoff is 20000 divided by skip.
    assertEquals(10000, sketch.lpf.frequency());
    press('t');
    // The second 't' shows skip stays at 1.
    press('t');
    assertEquals(1, w.getSkip());
    assertEquals(20000, sketch.lpf.frequency());
    // 44100 * 0.9^4 = 28934 Hz: the first rate that rounds to skip 2.
    for (int i = 0; i < 3; i++) press('r');
    assertEquals(1, w.getSkip());
    press('r');
    assertEquals(2, w.getSkip());
    assertEquals(10000, sketch.lpf.frequency());
    // Ten raises are more than enough to undo four 0.9 steps, and the rate stops at 44100.
    for (int i = 0; i < 10; i++) press('R');
    assertEquals(44100, w.getRate());
    assertEquals(1, w.getSkip());
  }

  @Test @Order(11)
  void helpKeyShowsTheOverlayFor100Frames() throws Exception {
    frame();
    // The 300 px square at the centre holds no white before help is shown.
    assertEquals(-1, rows(WHITE, 106, 406, 106, 406)[0]);
    press('h');
    frame();
    assertTrue(rows(WHITE, 106, 406, 106, 406)[0] >= 0);
    // Pressing 'h' sets 100, and the one frame drawn since has counted it down to 99.
    assertEquals(99, sketch.help);
  }

  @Test @Order(Integer.MAX_VALUE)
  void escapeQuitsAndClosesTheLineIn() throws Exception {
    int[] buffers = new int[1];
    sketch.in.addListener(new AudioListener() {
      public void samples(float[] s) {}
      public void samples(float[] a, float[] b) { buffers[0]++; }
    });
    // Buffers must be arriving before ESC, or the later check would prove nothing.
    Thread.sleep(100);
    assertTrue(buffers[0] > 0);
    press((char) PApplet.ESC);
    assertTrue(exited);
    // The first 100 ms lets a buffer already in flight land. The count must then stay still for
    // 300 ms.
    Thread.sleep(100);
    int after = buffers[0];
    Thread.sleep(300);
    assertEquals(after, buffers[0]);
  }

  @Test
  void captureKeeps512PointsAtSkipAndReArmsOnlyAfterDraw() throws Exception {
    // A separate renderer, not attached to the line, is fed only by hand.
    skope.WaveformRenderer w = sketch.new WaveformRenderer(44100);
    w.setSkip(3);
    float[] a = (float[]) field(w, "channelA");
    float[] b = (float[]) field(w, "channelB");
    // Rises through the 1e-5 level between index 100 (0) and 101 (1e-4).
    feed(w, 100, 1e-4F);
    for (int k = 0; k < 512; k++) {
      // Index 101 has value 1e-4. Every third sample after it gives (1 + 3k) * 1e-4, and k = 511
      // reaches index 1634, inside the 2048 samples fed.
      assertEquals((1 + 3 * k) * 1e-4F, a[k], 1e-6F);
      assertEquals(-a[k], b[k]);
    }
    feed(w, 300, 2e-4F);
    // Without a draw the trigger stays disarmed, so the first capture is kept.
    assertEquals(1e-4F, a[0], 1e-6F);
    w.draw();
    feed(w, 300, 2e-4F);
    assertEquals(2e-4F, a[0], 1e-6F);
    // The crossing now comes after index 300, which has value 0, so a[0] is 2e-4 at 301. a[1] is 3
    // samples on, 4 * 2e-4.
    assertEquals(8e-4F, a[1], 1e-6F);
    // Re-armed while the signal is already past the level: no crossing, no trigger.
    w.draw();
    // This ramp starts at 0.1, far above the level.
    feed(w, -1000, 1e-4F);
    assertEquals(2e-4F, a[0], 1e-6F);
  }

  // Four buffers of a ramp that is 0 at index zero, on A, and its negative on B.
  static void feed(skope.WaveformRenderer w, int zero, float step) {
    for (int n = 0; n < 4; n++) {
      float[] a = new float[512], b = new float[512];
      for (int i = 0; i < 512; i++) {
        // The index runs on across the four buffers, n * 512 + i, so the ramp is continuous.
        a[i] = (n * 512 + i - zero) * step;
        b[i] = -a[i];
      }
      w.samples(a, b);
    }
  }
}
