/*
 * Turns the stereo line input into a two-channel oscilloscope in a Processing window. setup routes
 * Minim's line input through a DC-removing Calibrator effect and a low-pass filter into a
 * WaveformRenderer listener. The renderer waits for a trigger crossing on each buffer and fills
 * 512-point capture arrays, keeping every skip-th sample. draw renders those arrays at 20 fps and,
 * once a capture is full, rearms the trigger, so the audio callbacks and drawing hand off through
 * synchronized methods and the hasTriggerd, autoTrigger and dataReady flags. keyPressed changes
 * filter, gain, display, trigger and rate settings on the live renderer.
 */
import ddf.minim.AudioEffect;
import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.Minim;
import ddf.minim.effects.LowPassSP;

import processing.core.PApplet;
import processing.core.PFont;

public class skope extends PApplet {

 AudioInput in;
 WaveformRenderer waveform;
 LowPassSP lpf;
 Calibrator cal;
 /**
  * help and calibrate count down once per drawn frame, so at 20 fps a value of 100 keeps an
  * overlay up for about five seconds.
  */
 int help;
 int calibrate;
 public void setup() {
  size(512, 512);
  frameRate(20.0F);
  help = 0;
  Minim minim = new Minim(this);
  in = minim.getLineIn(2, 512);
  // ESC ends in dispose(); closing the window calls System.exit() at once, so a hook runs it then.
  Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { dispose(); } });
  // The tracker starts at 4 Hz so the running mean settles quickly; filt = freq/samplerate, e.g.
  // 4/44100 ≈ 9.1e-5 per sample.
  cal = new Calibrator(4,in.sampleRate());
  calibrate = 100;
  // Added before the low-pass, so offset removal works on the unfiltered input.
  in.addEffect(cal);
  // The cutoff starts at 20000 Hz; the T, t, R and r keys set it to 20000/skip when the renderer
  // keeps only every skip-th sample.
  lpf = new LowPassSP(20000F, in.sampleRate());
  in.addEffect(lpf);
  // Built after size(), because the renderer reads width and height in its constructor.
  waveform = new WaveformRenderer(in.sampleRate());
  in.addListener(waveform);
 }

 public void draw() {
  waveform.draw();
  if(calibrate>0) {
   fill(64, 64, 64, 190);
   rect(0, 0, width, height);
   stroke(0);
   fill(0);
   rect(width/2-50,height/2+30,90,10);
   fill(255,255,0);
   float powerA = cal.getPowerA();
   text("calibrating...", width/2-50, height/2+20);
   // The bar width is -10*ln(powerA), e.g. powerA 1e-3 gives about 69 px; the 90 px black frame
   // matches ln(powerA) = -9, the level that ends calibration early.
   rect(width/2-50,height/2+30,-10*log(powerA),10);
   calibrate--;
   // Ends the countdown once the residual RMS drops below e^-9 (about 1.2e-4); otherwise it lasts
   // 100 frames.
   if(log(powerA)<-9) calibrate=0;
  } else {
   // After calibration the tracker is slowed to 0.5 Hz, so the subtracted mean follows only slower
   // drift.
   cal.setFreq(0.5F);
  }
  if(help>0) {
   noStroke();
   fill(0,0,0,160);
   rect(width/2-150, height/2-150,300,300);
   fill(255);
   text("f/F ......anti alias filter\n" +
   "g/G ......common gain\n" +
   "a/A .....display A\n" +
   "b/B ......display B\n" +
   "r/R .....samplerate\n" +
   "l/L .....triggerlevel\n" +
   "+ ......slope positiv\n" +
   "- ......slope negative\n" +
   "ESC ......quit", width/2-100, height/2-100);
   help--;
  }
 }
 public void dispose() {
  in.close();
  super.dispose();
 }
 public void keyPressed() {
  switch(key) {
    case 'F':
      in.addEffect(lpf); break;
    case 'f':
      in.removeEffect(lpf); break;
    case 'A':
      waveform.setDisplayA(true); break;
    case 'a':
      waveform.setDisplayA(false); break;
    case 'B':
      waveform.setDisplayB(true); break;
    case 'b':
      waveform.setDisplayB(false); break;
    case 'G':
      waveform.setGainCommon(true); break;
    case 'g':
      waveform.setGainCommon(false); break;
    // 'L' scales by 4%: a positive level moves away from zero (0.5 becomes 0.52), a negative one
    // moves toward zero and jumps to +0.00001 once past -0.00001, so repeated presses cannot stall
    // at zero, where multiplying would change nothing.
    case 'L': {
      float f;
      float triggerLevel = waveform.getTriggerLevel();
      if(triggerLevel>=0) f = triggerLevel*1.04F;
      else {
        f = triggerLevel*0.96F;
        if(f>-0.00001F) f = 0.00001F;
      }
      waveform.setTriggerLevel(constrain(f,-1,1));
    }
    break;
    // Mirror of 'L': positive levels shrink and flip to -0.00001 below +0.00001, negative levels
    // grow in magnitude; constrain caps the result at ±1.
    case 'l': {
      float f;
      float triggerLevel = waveform.getTriggerLevel();
      if(triggerLevel>=0) {
        f = triggerLevel*0.96F;
        if(f<0.00001F) f = -0.00001F;
      } else f = triggerLevel*1.04F;
      waveform.setTriggerLevel(constrain(f,-1,1));
    }
    break;
    // Changes the decimation step within 1..1000; the cutoff follows it, e.g. skip 4 gives 5000
    // Hz.
    case 'T':
      waveform.setSkip(constrain(waveform.getSkip()+1, 1, 1000));
      lpf.setFreq(20000F/waveform.getSkip());
      break;
    case 't':
      waveform.setSkip(constrain(waveform.getSkip()-1,1,1000));
      lpf.setFreq(20000F/waveform.getSkip());
      break;
    // Scales the rate by 10% and lets setRate derive skip = round(samplerate/rate); at 44100 Hz
    // one 'r' press gives 39690 and skip round(1.11) = 1, so several presses are needed before
    // skip changes.
    case 'R':
      waveform.setRate(constrain(waveform.getRate()*1.1F,1,44100));
      lpf.setFreq(20000F/waveform.getSkip());
      break;
    case 'r':
      waveform.setRate(constrain(waveform.getRate()*0.9F,1,44100));
      lpf.setFreq(20000F/waveform.getSkip());
      break;
    case '+':
      waveform.setTriggerSlope(1);
      break;
    case '-':
      waveform.setTriggerSlope(-1);
      break;
    case '?':
    case 'h':
    case 'H':
      help = 100;
      break; 
    default:
      break;
    }
 }

 
 /**
  * Removes a slowly varying offset in place: L and R are one-pole running means that move a
  * fraction filt toward each sample and are subtracted from it. powerA and powerB hold the RMS
  * deviation of the last buffer from the mean as it stood before that buffer.
  */
 class Calibrator implements AudioEffect {
   float L, R, filt, freq, samplerate, limit;
   long count;
   float powerA, powerB;
   public synchronized void process(float[] samp) {
     float S0=0; //RMS deviation from the running mean
     for(int i = 0; i < samp.length; i++) {
        float val = samp[i]-L;
        S0 += val*val;
     }
     powerA = sqrt(S0/samp.length);
    // The first test compares count with 16 periods of freq in samples, e.g. 16*44100/4 = 176400;
    // the second allows correction whenever the deviation is below limit.
    if(count < (16.0F*samplerate)/(int)freq || powerA < limit) {
        // track the DC offset and remove it
        for(int i = 0; i < samp.length; i++) {
           // Exponential average with a time constant of 1/filt samples, i.e. 1/freq seconds (0.25
           // s at 4 Hz).
           L += filt*(samp[i]-L);
           samp[i] = samp[i] - L;
        }
      }
    }

   public synchronized void process(float[] samp, float[] samp2) {
     float S0=0, S1=0; //RMS deviation from the running mean
     for(int i = 0; i < samp.length; i++) {
        float val0 = samp[i]-L;
        float val1 = samp2[i]-R;
        S0 += val0*val0;
        S1 += val1*val1;
     }
     powerA = sqrt(S0/samp.length);
     powerB = sqrt(S1/samp.length);
    // Stereo version: both means are updated in the same loop, and the limit test needs both
    // channels quiet.
    if(count < (16.0F*samplerate)/(int)freq ||
     (powerA < limit && powerB < limit)) {
        // track the DC offsets and remove them
        for(int i = 0; i < samp.length; i++) {
           L += filt*(samp[i]-L);
           R += filt*(samp2[i]-R);
           samp[i] = samp[i] - L;
           samp2[i] = samp2[i] - R;
        }
      }
    }

    public float getPowerA() {
      return(powerA);
    }

    public float getPowerB() {
      return(powerB);
    }

    /**
     * filt is recomputed at once, e.g. 0.5 Hz at 44100 Hz gives about 1.13e-5.
     */
    public void setFreq(float f) {
      this.freq = f;
      filt = this.freq/samplerate;
    }
   
    public float getFreq() {
      return(this.freq);
    }
   
    public void setLimit(float f) {
      this.limit = f;
    }
   
    public float getLimit() {
      return(this.limit);
    }
   
   Calibrator(float freq, float samplerate) {
     L = 0;
     R = 0;
     this.limit = 0.0005F;
     this.freq = freq;
     this.samplerate = samplerate;
     filt = this.freq/this.samplerate;
   }

 }


 /**
  * Holds one 512-point capture per channel. Cycle: armed (autoTrigger), filling (hasTriggerd),
  * full (dataReady), then draw shows it and rearms. samples and draw are synchronized, so draw
  * runs between buffers and may show a partly filled capture.
  */
 class WaveformRenderer implements AudioListener {
  private float[] left;
  private float[] right;
  private float offsetA, offsetB;
  private int calibrate;
  private long numCalibrate;
  private float[] channelA;
  private float[] channelB;
  private int sizeX, sizeY;
  private float scaleX, scaleY;
  private float startX, startY;
  private float oldX, oldY;
  /**
   * absMaxA and absMaxB are the peak magnitudes of the current capture; draw inverts them into
   * gainA and gainB.
   */
  private float absMax, absMaxA, absMaxB, gainOld, gain, gainA, gainB;
  private final int maxChannel = 512;
  private boolean gainCommon;
  PFont font;
  private boolean displayA, displayB;
  private float old;
  private boolean hasTriggerd, autoTrigger, dataReady;
  private int triggerSource, numChannel;
  private long numRead;
  private float rate, samplerate;
  private int skip;
  /**
   * posChannelA and posChannelB are the screen y of zero for each trace; alphaValue is the trace
   * opacity.
   */
  private float LevelTrigger, slopeTrigger, posChannelA, posChannelB, alphaValue;

  WaveformRenderer(float samplerate) {
    this.samplerate = samplerate;
    this.left = null;
    this.right = null;
    this.channelA = new float[maxChannel];
    this.channelB = new float[maxChannel];
    old = 0;
    numChannel = 0;
    numRead = 0;
    skip = 1;
    this.rate = this.samplerate;
    LevelTrigger = 0.00001F;
    hasTriggerd = false;
    autoTrigger = true;
    dataReady = false;
    slopeTrigger = 1.0F;
    triggerSource = 0;
    gainCommon = false;
    offsetA = 0;
    offsetB = 0;
    displayA = true;
    displayB = true;
    sizeX = width;
    sizeY = height;
    scaleX = 1;
    scaleY = 1;
    startX = 0;
    startY = 0;
    numCalibrate = 0;
    calibrate = 0;
    posChannelA = 2.0F*height/4;
    posChannelB= 2.0F*height/4;
    alphaValue = 255;
    absMax=0;
    gainOld = 1;
    font = loadFont("Arial.vlw"); 
    textFont(font, 12); 
  }
  
  public void setDisplayA(boolean displayA) {
    this.displayA = displayA;
  }
  
  public void setDisplayB(boolean displayB) {
    this.displayB = displayB;
  }
  
  /**
   * Scale factors relative to the full sketch size; draw applies them and isInside tests against
   * sizeX and sizeY.
   */
  public void setSize(int sizeX, int sizeY) {
    this.sizeX = sizeX;
    this.sizeY = sizeY;
    scaleX = (float)this.sizeX/width;
    scaleY = (float)this.sizeY/height;
  }
    
  public void setCorner(int x, int y) {
    startX = x;
    startY = y;
  }
  
  public float getTriggerLevel() {
    return(LevelTrigger);
  }
    
  public void setTriggerLevel(float f) {
    LevelTrigger = f;
  }

  public void setTriggerSource(int i) {
    triggerSource = i;
  }

  public void setTriggerSlope(float sgn) {
    if(sgn>0)
      slopeTrigger = 1.0F;
    else
      slopeTrigger = -1.0F;
  }
  
  /**
   * rate is the rate of stored points, e.g. 44100/3 = 14700 Hz for skip 3.
   */
  public void setSkip(int skip) {
    this.skip = skip;
    this.rate = this.samplerate/this.skip;
  }

  public float getRate() {
    return(rate);
  }

  /**
   * Starts a 400-buffer offset measurement that the stereo samples method performs and draw shows
   * as progress.
   */
  public void calibrate() {
    this.calibrate = 400;
    numCalibrate = 0;
    this.offsetA = 0;
    this.offsetB = 0;
  }     

  /**
   * skip is rounded and clamped, so rate may differ from samplerate/skip; the on-screen Hz uses
   * samplerate/skip.
   */
  public void setRate(float f) {
    this.rate = f;
    this.skip = constrain(round(samplerate/this.rate),1,100000);
  }

  public int getSkip() {
    return(skip);
  }

  public void setGainCommon(boolean value) {
    this.gainCommon = value;
  }

  /**
   * Returns the index where capture starts: the first offset-corrected sample crossing
   * LevelTrigger in the slope direction, or sample.length if none does or the renderer is not
   * armed. old carries the previous sample across buffers, so a crossing at a buffer edge is still
   * found; with slope +1 and level 0.1, old 0.05 then 0.2 triggers, and slope -1 flips both
   * inequalities.
   */
  private synchronized int waitTrigger(float[] sample) {
    float s, sAlt;
    int j = 0;
    switch(triggerSource) {
      case 0: sAlt=offsetA; break;
      case 1: sAlt=offsetB; break;
      default: sAlt=0; break;
    }
    if(!hasTriggerd && autoTrigger == true) {
      for(j = 0; j < sample.length; j++) {
        s = sample[j]-sAlt;
        if(slopeTrigger*s > slopeTrigger*LevelTrigger && slopeTrigger*old < slopeTrigger*LevelTrigger) {
          // Triggering disarms and clears counters and peaks, so the next 512 points start fresh.
          hasTriggerd = true;
          autoTrigger = false;
          numChannel = 0;
          numRead = 0;
          absMax=0;
          absMaxA=0;
          absMaxB=0;
          break;
        }
        old = s;
      }
    } else old = sample[sample.length-1]-sAlt;
    return(j);
  }

  public synchronized void samples(float[] sample) {
    int j = waitTrigger(sample);
    if(hasTriggerd)     
      for(int i = j; i < sample.length; i++) {
        channelB[numChannel++] = sample[i];
        if (numChannel == maxChannel) {
           autoTrigger = false;
           hasTriggerd = false;
           break;
        }
      }
  }

  public synchronized void samples(float[] sample1, float[] sample2) {
    // While calibrating, every sample is summed and nothing is captured; after the last buffer the
    // sums become means, e.g. 400 buffers of 512 give numCalibrate 204800.
    if(calibrate != 0)  {
      for(int i = 0; i < sample1.length; i++) {
         offsetA += sample1[i];
         offsetB += sample2[i];
         numCalibrate++;
      }
      calibrate--;
      if(calibrate == 0) {
        offsetA /= numCalibrate;
        offsetB /= numCalibrate;
      }
      return;
    }
    // Both channels are stored from the same index, keeping them time-aligned.
    float[] trigger = null;
    switch(triggerSource) {
      case 0: trigger = sample1; break;
      case 1: trigger = sample2; break;
      default: break;
    }
    int j = waitTrigger(trigger);
    if(hasTriggerd) {
      for(int i = j; i < trigger.length; i++) {
          // numRead counts input samples since the trigger; with skip 3, samples 0, 3, 6... are
          // kept, so 512 points span 1536 inputs.
          if(numRead%skip==0) {
            float s1 = sample2[i]-offsetB;
            float s0 = sample1[i]-offsetA;
            if(abs(s0)>absMaxA) absMaxA=abs(s0);
            if(abs(s1)>absMaxB) absMaxB=abs(s1);
            channelA[numChannel] = s0;
            channelB[numChannel++] = s1;
            // A full capture stops filling; autoTrigger stays false until draw rearms it.
            if (numChannel == maxChannel) {
               hasTriggerd = false;
               dataReady = true;
               break;
            }
          }
          numRead++;
     }
   }
 }
  
  public boolean isInside() {
    boolean mx, my;
    mx = mouseX>startX&&mouseX<startX+sizeX;
    my = mouseY>startY&&mouseY<startY+sizeY;
    return(mx&&my);
 }
 
  public synchronized void draw() {
      float dS = 0, s = 0;
      pushMatrix();
      translate(startX,startY);
      scale(scaleX, scaleY);
      fill(64);
      noStroke();
      rect(0,0,height,width);
      noFill();
      stroke(0,0,255);
      line(0,height/2,width,height/2);
      if(dataReady || hasTriggerd) alphaValue = 255;
      else alphaValue = alphaValue*1.0F;
      float avrgPowerA = 0;
      float avrgPowerB = 0;
      // Each trace's peak reaches half the window height: peak 0.5 gives gain 2.
      gainA = 1.0F/absMaxA;
      gainB = 1.0F/absMaxB;
      // Both take the smaller gain so the larger peak fits and relative amplitude is kept: gains 2
      // and 4 both become 2.
      if(gainCommon) {
        if(gainA<gainB) gainB=gainA;
        if(gainA>gainB) gainA=gainB;
      }
      stroke(255,0,0, alphaValue);
      for(int i = 0; i < numChannel; i++) {
        avrgPowerA += channelA[i]*channelA[i];
        if(displayA) {
          // With height 512, gain 2 and value 0.5, dS = 256 - 0.5*256*2 = 0, the top edge.
          dS = posChannelA - channelA[i]*(height/2*gainA);
          if(i==0) oldY=dS;
          line(i, oldY, i+1, dS);
          oldY=dS;
        }
      }
      stroke(0,255,0,alphaValue);
      for(int i = 0; i < numChannel-1; i++) {
        avrgPowerB += channelB[i]*channelB[i];
        if(displayB) {
          dS = posChannelB - channelB[i+1]*(height/2*gainB);
          s = posChannelB - channelB[i]*(height/2*gainB);
          line(i,s,i+1,dS);
        }
      }
      // Adds the last point so both power sums cover numChannel samples.
      if(numChannel>0) avrgPowerB += channelB[numChannel-1]*channelB[numChannel-1];
      // Rearms only after a full capture has been drawn once.
      if(dataReady) {
        autoTrigger = true;
        dataReady = false;
      }
      String slope;
      if(slopeTrigger > 0) slope="+";
      else slope = "-";
      fill(255);
      text(nfs(LevelTrigger,1,5)+" [V] "+slope, 20,20);
      text(nfs(samplerate/skip,5,1)+" [Hz]", 20,40);
      noStroke();
      fill(255,0,0);
      // Meters end at width-10 and extend left by 20*ln(value) px, about 46 px per decade, so the
      // 1e-5 tick sits 230 px left inside the 250 px background; the translucent bar is RMS, the
      // black bar the peak.
      rect(width-260, 15, 250,10);
      fill(0,0,0,128);
      rect(width-10, 15, 20*log(sqrt(avrgPowerA/numChannel)), 10);
      fill(0);
      rect(width-10, 15, 20*log(absMaxA), 10);
      fill(190);
      rect(width-10+20*log(1), 15, 1, 10);
      fill(90);
      rect(width-10+20*log(0.1F), 15, 1, 10);
      rect(width-10+20*log(0.01F), 15, 1, 10);
      fill(190);
      rect(width-10+20*log(0.001F), 15, 1, 10);
      fill(90);
      rect(width-10+20*log(0.0001F), 15, 1, 10);
      rect(width-10+20*log(0.00001F), 15, 1, 10);          
      // The marker uses |LevelTrigger|; its colour shows the sign.
      float lTrig = 20*log(abs(LevelTrigger));
      if(LevelTrigger >= 0) fill(255,255,0);
      else fill(0,0,256);
      rect(width-10+lTrig, 15, 2, 10);
      noStroke();
      fill(0,255,0);
      rect(width-260, 30, 250,10);
      fill(0,0,0,128);
      rect(width-10, 30, 20*log(sqrt(avrgPowerB/numChannel)), 10);
      fill(0);
      rect(width-10, 30, 20*log(absMaxB), 10);
      fill(190);
      rect(width-10+20*log(1), 30, 1, 10);
      fill(90);
      rect(width-10+20*log(0.1F), 30, 1, 10);
      rect(width-10+20*log(0.01F), 30, 1, 10);
      fill(190);
      rect(width-10+20*log(0.001F), 30, 1, 10);
      fill(90);
      rect(width-10+20*log(0.0001F), 30, 1, 10);
      rect(width-10+20*log(0.00001F), 30, 1, 10);          
      if(calibrate>0) {
        fill(64, 64, 64, 190);
        rect(0, 0, width, height);
        stroke(0);
        fill(0);
        rect(width/2-200,height/2+30,400,10);
        fill(255,255,0);
        text("calibrating...", width/2-200, height/2+20);
        // The bar grows as calibrate counts down from 400.
        rect(width/2-200,height/2+30,400-calibrate,10);
     }
     if(isInside()&&calibrate==0) {
	      // Each pixel is one stored point spanning skip inputs: skip 1, 44100 Hz, 441 px gives
	      // 0.01 s.
	      float t = skip*(mouseX-startX)/(scaleX*samplerate);
	      // Treats a sample of 1.0 as 1000 mV with zero at mid height: mouseY 128 of 512 with
	      // gainA 2 gives 250 mV.
	      float V = -1000*(2*(mouseY-startY)/sizeY-1)*scaleY/gainA;
	      // The reading uses gainA, which applies to channel B too only when gains are common.
	      if(gainCommon) fill(255);
	      else  fill(255,160,160);
	      // Keeps the label on screen near the cursor.
	      float posX = constrain(mouseX+20,0,width-80);
	      float posY = constrain(mouseY-40,60,height);
	      text(nf(V,3,2)+" [mV]\n"+nf(t,1,5)+" [s]", posX, posY);
      }
      popMatrix();
    }
  }
 public static void main(String args[]) {
  PApplet.main(new String[] { "skope" });
 }
}
