// Device stand-in: it stands in for a sound card's line input on machines that have none. It is
// not part of skope; it is a Java Sound service provider (META-INF/services) offering one mixer
// whose TargetDataLine plays the sound file named by -Dlinein.file, converted to the format the
// line is opened with, in real time and over again from the start at its end. The mixer also has
// a SourceDataLine that drops what is written to it, as a line out with nothing plugged in:
// Minim runs an input's effects only when it also gets a line out. With linein.file unset it
// offers nothing, so a real input is used.

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

public class LineInStub extends MixerProvider {
  static final Mixer.Info INFO = new Mixer.Info("Line-in stand-in", "skope", "plays -Dlinein.file", "1") {};

  public Mixer.Info[] getMixerInfo() {
    return System.getProperty("linein.file") == null ? new Mixer.Info[0] : new Mixer.Info[] { INFO };
  }

  public Mixer getMixer(Mixer.Info info) {
    if (!Arrays.asList(getMixerInfo()).contains(info)) throw new IllegalArgumentException("not " + INFO);
    return new FileMixer();
  }

  static class FileMixer implements Mixer {
    public Mixer.Info getMixerInfo() { return INFO; }
    public boolean isLineSupported(Line.Info info) {
      return info.getLineClass() == TargetDataLine.class || info.getLineClass() == SourceDataLine.class;
    }
    public Line getLine(Line.Info info) {
      if (!isLineSupported(info)) throw new IllegalArgumentException(info + " is not offered");
      return info.getLineClass() == TargetDataLine.class ? new FileLine() : new LineOut();
    }
    public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] { new Line.Info(SourceDataLine.class) }; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[] { new Line.Info(TargetDataLine.class) }; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return getSourceLineInfo(); }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
    public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    public void open() {}
    public void close() {}
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
    public void addLineListener(LineListener listener) {}
    public void removeLineListener(LineListener listener) {}
  }

  abstract static class StubLine implements DataLine {
    AudioFormat format;
    int bufferSize;
    boolean open;

    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
      this.format = format;
      this.bufferSize = bufferSize;
      open = true;
    }
    public void open(AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }
    public void open() throws LineUnavailableException { open(format); }
    public void close() { open = false; }
    public boolean isOpen() { return open; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return bufferSize; }
    public Line.Info getLineInfo() { return new Line.Info(getClass()); }
    public void start() {}
    public void stop() {}
    public void drain() {}
    public void flush() {}
    public boolean isRunning() { return open; }
    public boolean isActive() { return open; }
    public int available() { return 0; }
    public int getFramePosition() { return 0; }
    public long getLongFramePosition() { return 0; }
    public long getMicrosecondPosition() { return 0; }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
    public void addLineListener(LineListener listener) {}
    public void removeLineListener(LineListener listener) {}
  }

  static class FileLine extends StubLine implements TargetDataLine {
    byte[] data;
    int pos;
    long started, framesRead;

    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
      File file = new File(System.getProperty("linein.file"));
      try (AudioInputStream in = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(file))) {
        data = in.readAllBytes();
      } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
        throw (LineUnavailableException) new LineUnavailableException(file + ": " + e.getMessage()).initCause(e);
      }
      super.open(format, bufferSize);
    }

    public void start() {
      started = System.nanoTime();
      framesRead = 0;
    }

    // Blocks until the frames asked for have "arrived" at the format's frame rate, then hands them out.
    public int read(byte[] b, int off, int len) {
      int frames = len / format.getFrameSize();
      long due = started + (long) ((framesRead + frames) * 1e9 / format.getFrameRate());
      try {
        TimeUnit.NANOSECONDS.sleep(due - System.nanoTime());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      int n = frames * format.getFrameSize();
      for (int i = 0; i < n; i++) {
        b[off + i] = data[pos];
        pos = (pos + 1) % data.length;
      }
      framesRead += frames;
      return n;
    }
  }

  static class LineOut extends StubLine implements SourceDataLine {
    public int write(byte[] b, int off, int len) { return len; }
  }
}
