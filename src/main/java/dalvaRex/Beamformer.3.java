package dalvaRex;
import Jampack.Zmat;
import ij.plugin.filter.GaussianBlur;
import ij.process.ColorProcessor;
import java.awt.Scrollbar;
import java.awt.event.KeyListener;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBox;

public class Beamformer implements KeyListener{
  double version=4.202;
  volatile int currentSlice=0;
  volatile boolean active=true;
  volatile boolean abortRequested=false;
  volatile boolean stopRequested=false;
  volatile int phaseCounter;
  volatile boolean calibrated=false;
  boolean dirty=false;
  PrefsStore settings;
  ReplaySource dataSource=null;
  volatile boolean acquiring=false;
  volatile boolean acquiring2=false;
  volatile boolean displaying=false;
  volatile int writeIndex=0;
  volatile int readIndex=0;
  volatile boolean bufferWrapped=false;
  volatile boolean capturing=false;
  volatile boolean busy=false;
  volatile int displayFrame=0;
  volatile boolean activeFocus=true;
  boolean autoScale2=false;
  BooleanControl muteControl=null;
  int [] cameraPixels=null;
  int [] displayPixels=null;
  double [][] fdbfMatrix=null;
  int [] beamPixels=null;
  volatile boolean stopped=false;
  float dbBase=-21.5f;
  volatile int currentRow=0;
  volatile boolean alive=true;
  Scrollbar frameScrollbar;
  JCheckBox autoCheckBox2;
  boolean calibrating=false;
  boolean logging=false;
  DataOutputStream logStream=null;
  boolean bigEndian;
  JButton logButton;
  volatile boolean finished=false;
  volatile boolean beamformEnabled=true;
  volatile long frameCounter=0;
  volatile long lastEdgeFrame=0;
  volatile long edgeInterval=0;
  volatile boolean clipToRoi=false;
  volatile boolean closed=false;
  int imageWidth=640;
  int imageHeight=480;
  int sampleRate=0;
  int fftSize;
  int blockSize;
  int gridCols;
  int blockSize3;
  int matrixSize;
  int bufferSize;
  double binWidthSec;
  int bufferLength;
  int blocksPerRing;
  /**
   * Each row of bufferSize ints holds blockSize3 audio blocks of activeChannels*blockSize ints,
   * then a two-int timestamp, then one camera frame. Every offset below relies on this layout.
   */
  int [] ringBuffer=null;
  boolean lastBit;
  float [][] spectrogram=null;
  int levelCount;
  int [] bandIndices=null;
  volatile boolean hasRoi=false;
  float [] audioOut=null;
  int audioCapacity;
  volatile int audioPos;
  double framesPerSecond;
  int byteBufferSize;
  byte [] byteBuffer;
  long currentTime=0;
  long startTime=0;
  double delaySeconds;
  SourceDataLine audioLine=null;
  byte [] audioBytes=null;
  float [] audioSamples=null;
  int audioFrames;
  int [] delayTable = {20,25,30,35, 23,28,33,38, 0,5,10,15, 3,8,13,18, 21,26,31,36,};
  float [][] blockSpectra=null;
  float [] bandPowers;
  float [] spectrumPower;
  int activeIndex;
  float dbScale=(float)(10/lnTen);
  volatile double decayTime=0.0;
  volatile double fieldAngle=2.;
  volatile double scaleFactor=1.0;
  volatile double distortion=0.0;
  volatile boolean circular=false;
  volatile int cameraChoice=0;
  volatile int averageCount=1;
  volatile int frameRate=30;
  volatile boolean aWeight=false;
  volatile int errorCount=0;
  volatile int frameLag=10;
  volatile int maxRetries=2;
  volatile int frequencyCutoff=1;
  volatile float minPower=-100.0f;
  volatile boolean tracking=false;
  volatile boolean pendingSave=false;
  int activeChannels;
  volatile double baseDistance=3.0;
  int [] binRange= new int [2];
  volatile double aspectRatio=1.0;
  float [] powerBins=null;
  float [] dbBins=null;
  float [] hannWindow=null;
  float [][] imagSpec=null;
  float [][] imagMatrix=null;
  float [] fftCos=null;
  float [] fftSin=null;
  float [] frameSpectrum=null;
  float [][] channelData=null;
  Zmat phaseMatrix=null;
  Zmat instantCov=null;
  Zmat blockCov=null;
    ColorProcessor beamColorProcessor=null;
  volatile boolean fileMode=false;
  GaussianBlur  blurFilter = null;
  boolean droneMode=false;
  double maxLogTime=60;
  volatile int framesLogged=0;
  volatile boolean interlaced=false;
  Translator translator=null;

  private void swapHalves(int []rb, int []indices) {
    // rb and indices must hold at least 2*halfEnd ints. When matrixSize*blockSize is odd, the last
    // element is not copied.
    int halfEnd=matrixSize*blockSize/2;
    for (int q=0; q<halfEnd; q++) {
      indices[q]=rb[q+halfEnd];
      indices[q+halfEnd]=rb[q];
    }
    return;
  }

  private void recordFrame() {
    // Points past the audio blocks of the row, at the timestamp slot.
    int index=currentRow*bufferSize+activeChannels*blockSize3*blockSize;
    if (fileMode){
      try{
        synchronized(ringBuffer) {
          dataSource.readFrame(index,ringBuffer);
        }
      }catch(Exception e){
        calibrated=true;
        resumeSampling();
      }
    }else{
      synchronized(cameraPixels) {
        // timestamp is stored as two ints, high word first
        long t=System.currentTimeMillis();
        ringBuffer[index++]=(int)(t>>32);
        ringBuffer[index++]=(int)t;
        for (int i=0; i<cameraPixels.length; i++) {
          ringBuffer[index++]=cameraPixels[i];
        }
      }
    }
  }
  
  private void readTimestamp(){
    int index=currentRow*bufferSize+activeChannels*blockSize3*blockSize;
    synchronized(ringBuffer) {
      // The & binds tighter than |, so the low word is masked and cannot sign-extend into the high
      // word. Operands evaluate left to right, so the high word is read first.
      currentTime=((long)ringBuffer[index++]<<32)|ringBuffer[index++]&0xffffffffL;
      if (startTime==0 && currentTime>0) {
        startTime=currentTime;
        if (fileMode) {
          startTime-=(long)(1000.*delaySeconds);
        }
      }
    }
  }

  private void loadFrame() {
    int [] coords= new int[2];
    int index=currentRow*bufferSize+activeChannels*blockSize3*blockSize;
    synchronized(ringBuffer) {
      currentTime=((long)ringBuffer[index++]<<32)|ringBuffer[index++]&0xffffffffL;
      if (startTime==0 && currentTime>0) {
        startTime=currentTime;
        if (fileMode) {
          startTime-=(long)(1000.*delaySeconds);
        }
      }
      for (int i=0; i<beamPixels.length; i++) {
        beamPixels[i]=ringBuffer[index++];
      }
      if (cameraChoice==1){
        blurFilter.blurGaussian(beamColorProcessor,0.71);
        beamColorProcessor.findEdges();
        beamColorProcessor.autoThreshold();
      }
      if (circular) {
        for (int row=0; row<imageHeight; row++) {
          double dy=(double)(row-imageHeight/2);
          for (int col=0; col<imageWidth; col++) {
            int pixel=col+imageWidth*row;
            if (fdbfMatrix[pixel][0]>=0 && fdbfMatrix[pixel][0]<imageWidth && fdbfMatrix[pixel][1]>=0 && fdbfMatrix[pixel][1]<imageHeight) {
              displayPixels[pixel]=beamColorProcessor.getInterpolatedRGBPixel(fdbfMatrix[pixel][0],fdbfMatrix[pixel][1]);
            } else {
              // Pixels outside the lens circle get the fill colour. Pixels inside the circle that
              // map outside the camera image stay black.
              if (fdbfMatrix[pixel][0]==-9999. && fdbfMatrix[pixel][1]==-9999.) {
                displayPixels[col+imageWidth*row]=8421504;
              } else {
                displayPixels[col+imageWidth*row]=0;
              }
            }
          }
        } 
      } else {
        double [] mapped=new double [2];
        for (int row=0; row<imageHeight; row++) {
          coords[1]=row;
          for (int col=0; col<imageWidth; col++) {
            coords[0]=col;
            int pixel=col+imageWidth*row;
            mapPoint( coords, mapped, scaleFactor);
            if (mapped[0]>=0.0 && mapped[0]<imageWidth && mapped[1]>=0.0 && mapped[1]<imageHeight) {
              displayPixels[col+imageWidth*row]=beamColorProcessor.getInterpolatedRGBPixel(mapped[0],mapped[1]);
            } else {
              displayPixels[col+imageWidth*row]=0;
            }
          }
        }
      }
    } 
  }

  // Builds the lookup table that maps each display pixel to camera coordinates;
  // pixels outside the circular field are marked with -9999.
  final void buildLensMap() {
    double x0=0.0;
    double y0=0.0;
    // The 100/2.54 factor also appears in pixelScale, so it cancels in sx/pixelScale. Only
    // tan(angle)/tan(fieldAngle/1000) sets the offset.
    double baseDistanceCm=baseDistance*100./2.54;
    double pixelScale=baseDistanceCm*Math.tan(fieldAngle/1000.0);
    // The circle radius is half the smaller side, 240 for 640x480.
    int radius=(int)(imageHeight/2);
    if (imageWidth<imageHeight) {
      radius=(int)(imageWidth/2);
    }
    int [] coords=new int [2];
    for (int row=0; row<imageHeight; row++) {
      double dy=(double)(row-imageHeight/2);
      for (int col=0; col<imageWidth; col++) {
        int pixel=col+imageWidth*row;
        double dx=(double)(col-imageWidth/2);
        double dist=Math.sqrt(dx*dx+dy*dy);
        double ratio=dist/radius;
        if (ratio>1.0) {
          fdbfMatrix[pixel][0]=-9999.0;
          fdbfMatrix[pixel][1]=-9999.0;
        } else {
          double angle=Math.asin(ratio);
          double sx=0.0;
          double sy=0.0;
          // Skips the centre pixel, where dx/dist would be 0/0.
          if (angle!=0.0) {
            double t=Math.tan(angle);
            sx=baseDistanceCm*t*dx/dist;
            sy=baseDistanceCm*t*dy/dist;
          }
          coords[0]=(int)(sx/pixelScale+imageWidth/2);
          coords[1]=(int)(sy/pixelScale+imageHeight/2);
          mapPoint( coords, fdbfMatrix[pixel], 1.0);
        }
      }
    }
    stopped=true;
    return; 
  }

  private void fillUnmapped() {
    for (int row=0; row<imageHeight; row++) {
      for (int col=0; col<imageWidth; col++) {
        int pixel=col+imageWidth*row;
        if (circular && fdbfMatrix[pixel][0]==-9999. && fdbfMatrix[pixel][1]==-9999.) {
          displayPixels[col+imageWidth*row]=8421504;
        } else {
          displayPixels[col+imageWidth*row]=0;
        }
      }
    }
  }

  // Radial distortion correction; points whose correction factor leaves [0.7, 1.3] map to (-1, -1).
  private void mapPoint(int [] coords, double [] mapped, double scale) {
    double norm=(double)(2*(imageWidth*imageWidth+imageHeight*imageHeight));
    double dx=(double)(scale*(coords[0]-imageWidth/2));
    double dy=(double)(scale*(coords[1]-imageHeight/2));
    // For a 640x480 corner, r² is 160000 and norm is 1280000. With distortion 1, factor is 0.875.
    double factor=1.0-(dx*dx+dy*dy)/norm*distortion;
    if (factor<0.7 || factor>1.3) {
      mapped[0]=-1.0;
      mapped[1]=-1.0;
      return;
    } 
    double sx=factor*dx;
    double sy=factor*dy;
    mapped[0]=(double)(sx+imageWidth/2);
    mapped[1]=(double)(sy+imageHeight/2);
    return;
  }

  private void writeLogBlock(int start) {
    // Logging stops after maxLogTime*framesPerSecond rows, for example 60*30 = 1800 rows.
    if (framesLogged>=maxLogTime*framesPerSecond) {
      logButton.setLabel(translator.translate("Log .bin data"));
      logging=false;
      try{
        logStream.close();
        logStream=null;
      }catch(IOException e){}
      return;
  }
    interlaced=true;
    framesLogged++;
    // This is one whole row: the audio ints, the frame pixels and the two timestamp ints, at four
    // bytes each.
    int wordCount=blockSize*matrixSize*blockSize3+imageWidth*imageHeight+2;
    int outPos=0;
    int value;
    if (bigEndian) {
      for (int w=0; w<wordCount; w++) {
        value=ringBuffer[start++];
        byteBuffer[outPos++]=(byte)(value);
        byteBuffer[outPos++]=(byte)(value>>8);
        byteBuffer[outPos++]=(byte)(value>>16);
        byteBuffer[outPos++]=(byte)(value>>24);
      }
    } else {
      for (int w=0; w<wordCount; w++) {
        value=ringBuffer[start++];
        byteBuffer[outPos++]=(byte)(value>>24);
        byteBuffer[outPos++]=(byte)(value>>16);
        byteBuffer[outPos++]=(byte)(value>>8);
        byteBuffer[outPos++]=(byte)(value);
      }
    }
    try{
      logStream.write(byteBuffer,0,byteBufferSize);
    }catch(IOException e1) {
      logButton.setLabel(translator.translate("Log .bin data"));
      logging=false;
      try{
        logStream.close();
        logStream=null;
      }catch(IOException e2) {}
    }         
  }

  private void storeBlock(int []b) {
    if (acquiring) {
      // Maps a block number to a row and a slot in that row. With blockSize3 4, blockSize 256 and
      // activeChannels 2, writeIndex 6 goes to row 1 at offset 1024.
      int index=writeIndex / blockSize3 * bufferSize + writeIndex % blockSize3*blockSize*activeChannels;
      for (int i=0; i<b.length; i++) {
        ringBuffer[index++]=b[i];
      }
      writeIndex=(writeIndex+1)%blocksPerRing;
      if (writeIndex==0) {
        bufferWrapped=true;
      }
    }
    return;
  }

  final void processBlock() {
    // In file mode with a stop pending, the display gates are skipped. The block is still
    // processed, so the stop is handled at the end of its row.
    if (!fileMode || (fileMode && !stopRequested)) {
      if (!displaying && currentSlice==0) {
        busy=true;
        if (!autoCheckBox2.isSelected() && muteControl!=null){
          muteControl.setValue(true);
          if (audioLine!=null) {
            audioLine.flush();
          }
        }
        return;
      } else {
        if (!acquiring2 && capturing && currentSlice==0) {
          if (muteControl!=null){
            muteControl.setValue(true);
            if (audioLine!=null) {
              audioLine.flush();
            }
          }
          return;
        }
      }
    }
    float fftSizeF=(float)fftSize;
    if (acquiring) {
      // While acquiring, reading starts at the most recently written block, wrapping to the last
      // block when writeIndex is 0.
      readIndex=writeIndex-1;
      if (readIndex<0) {
        readIndex=blocksPerRing-1;
      }
    } else {
      // When not acquiring, only one call in averageCount does any work. With averageCount 3,
      // calls 0 are processed and calls 1 and 2 return.
      boolean b=(phaseCounter==0);
      phaseCounter=(++phaseCounter)%averageCount;
      if (!b) {
        return;
      }
    }
    int lo=readIndex-1;
    if (lo<0) {
      lo=blocksPerRing-1;
    }
    int index=lo/blockSize3 * bufferSize + lo %blockSize3 * blockSize*activeChannels;
    // The first block of a row clears the row accumulators. The last block of the row, below,
    // commits them.
    if (readIndex%blockSize3==0) {
      for (int i=0; i<activeChannels; i++) {
        for (int j=i; j<activeChannels; j++) {
          blockCov.re[i][j]=0.0;
          blockCov.im[i][j]=0.0;
        }
      }
      for (int k=0; k<activeIndex; k++) {
        powerBins [k]=0.0f;
      }
    }
    // Each FFT frame starts with one block of the channel taken from the previous block, then
    // continues from the current block. Consecutive frames therefore overlap by one block.
    for (int i=0; i<activeChannels; i++) {
      float [] buffer=channelData[i];
      for (int k=0; k<blockSize; k++) {
        buffer[k]=(ringBuffer[index++]/256);
      }
    }
    int blockRow=readIndex/blockSize3;
    index=blockRow*bufferSize+readIndex%blockSize3*blockSize*activeChannels;
    boolean b;
    for (int i=0; i<activeChannels; i++ ) {
      float [] buffer=channelData[i];
      if (i==0) {
        // the lowest bit of channel 0 carries a sync signal; measure the interval between rising edges
        int guard=index;
        // The sync bit is taken from the raw ints before the division by 256 below discards the
        // low eight bits. frameCounter counts samples, so edgeInterval is in samples.
        for (int k=blockSize; k < fftSize; k ++) {
          b=((ringBuffer[guard++]&1)>0);
          frameCounter+=1L;
          if (b && !lastBit) {
            edgeInterval=frameCounter-lastEdgeFrame;
            lastEdgeFrame=frameCounter;
          }
          lastBit=b;
          }
      }
      for (int k=blockSize; k < fftSize; k ++) {
        buffer[k]=(ringBuffer[index++]/256);
      }
    }
    if (audioLine!=null) {
      // This must run before the FFT loop, because the FFT works in place and would overwrite the
      // time samples the audio is rendered from.
      playAudio(channelData);
    }
    // The bound is inclusive, so the extra row channelData[activeChannels], filled by renderAudio,
    // is transformed as well.
    for (int i=0; i <= activeChannels; i++) {
      frameSpectrum=channelData[i];
      multiply(frameSpectrum, hannWindow);
      fft(frameSpectrum, 0, fftSize, fftCos, fftSin);
      imagSpec[i][0]=0.0f;
      // Bins j and fftSize-j are combined into the two parts of bin j, each divided by fftSize.
      // Bin 0 gets a zero imaginary part.
      imagMatrix[i][0]=2.0f*(frameSpectrum[0]);
      for (int j=1; j < gridCols; j++) {
        imagSpec[i][j]=(frameSpectrum[j]-frameSpectrum[fftSize-j])/fftSizeF;
        imagMatrix[i][j]=(frameSpectrum[j]+frameSpectrum[fftSize-j])/fftSizeF;
      }
      if (aWeight) {
        for (int j=1; j < gridCols; j++) {
          imagSpec[i][j]*=dbBins[j];
          imagMatrix[i][j]*=dbBins[j];
        }
      }
    }
    int displayChannel=frameRate;
    if (audioLine!=null) {
      displayChannel=activeChannels;
    }
    for (int k=0; k<activeIndex; k++) {
      float t1=imagMatrix[displayChannel][k];
      float t2=imagSpec[displayChannel][k];
      powerBins[k]+=(t1*t1+t2*t2);
    }
    if (tracking) {
      float t1=imagMatrix[displayChannel][frequencyCutoff];
      float t2=imagSpec[displayChannel][frequencyCutoff];
      float t3=(t1*t1+t2*t2);
      // Adding 1e-99 keeps the log finite when the bin power is zero. A power of 1 gives exactly
      // dbBase.
      float db=dbBase+dbScale*(float)Math.log(1.e-99+t3);
      if (db>=minPower) {
        errorCount=0;
      }
    } else {
      errorCount=0;
    }
    for (int i=0; i<activeChannels; i++) {
      for (int j=0; j<activeChannels; j++) {
        instantCov.re[i][j]=0.0;
        instantCov.im[i][j]=0.0;
      }
    }
    // cross-spectral matrix over the selected frequency bins (upper triangle)
    for (int k=binRange[0]; k<=binRange[1]; k++) {
      for (int i=0; i<activeChannels; i++) {
        double re=(double)imagMatrix[i][k];
        double im=(double)imagSpec[i][k];
        for (int j=i; j<activeChannels; j++) {
          double re2=(double)imagMatrix[j][k];
          double im2=(double)imagSpec[j][k];
          // Adds X_i times the conjugate of X_j. Only the upper triangle (j >= i) is ever filled,
          // here and in blockCov and phaseMatrix.
          double mre=re*re2+im*im2;
          double mim=im*re2-re*im2;
          instantCov.re[i][j]+=mre;
          instantCov.im[i][j]+=mim;
        }
      }
    }
    for (int i=0; i<activeChannels; i++) {
      for (int j=0; j<activeChannels; j++) {
        instantCov.re[i][j]*=aspectRatio;
        instantCov.im[i][j]*=aspectRatio;        
      }
    }
    for (int i=0; i<activeChannels; i++) {
      for (int j=i; j<activeChannels; j++) {
        // Dividing by blockSize3 makes blockCov the mean over the blocks of one row.
        blockCov.re[i][j]+=instantCov.re[i][j]/(double)(blockSize3);
        blockCov.im[i][j]+=instantCov.im[i][j]/(double)(blockSize3);
      }
    }
    if (readIndex%blockSize3==blockSize3-1) {
      synchronized(phaseMatrix) {
        // exponential averaging; the first block initialises the matrix
        double exponent=1.0;
        // With decayTime 1.0 and binWidthSec 0.1, alpha = exp(-0.1), about 0.905. A decayTime of 0
        // gives alpha 0, so nothing is carried over.
        double alpha=Math.exp(-exponent/(decayTime/binWidthSec));
        if (active) {
          active=false;
          alpha=0.;
        }
        double beta=1.0-alpha;
        for (int i=0; i<activeChannels; i++) {
          for (int j=i; j<activeChannels; j++) {
            phaseMatrix.re[i][j]=alpha*phaseMatrix.re[i][j]+beta*blockCov.re[i][j];
            phaseMatrix.im[i][j]=alpha*phaseMatrix.im[i][j]+beta*blockCov.im[i][j];
          }
        }
      }
      for (int k=0; k<activeIndex; k++) {
        spectrogram[blockRow][k]=powerBins[k]/blockSize3;
      }
      currentRow=blockRow;
      if (currentSlice<2) {
        alive=true;
      }
      if (currentSlice==0) {
        capturing=true;
        closed=false;
        busy=true;  
      } else {
        currentSlice--;
        busy=false;
      }
      if (bufferWrapped) {
        // Counts how many rows the writer is ahead. With bufferLength 100, writer row 5 and reader
        // row 3, offset is 2 and the scrollbar shows 98.
        int offset=(writeIndex/blockSize3-readIndex/blockSize3);
        if (offset<0) {
          offset+=bufferLength;
        }
        frameScrollbar.setValue((bufferLength-offset));
        displayFrame=bufferLength-offset;
      } else {
        displayFrame=readIndex/blockSize3;
        frameScrollbar.setValue(displayFrame);
      }
      if (acquiring) {
        recordFrame();
      }
      if (cameraChoice<3){
        loadFrame();
      }else{
        readTimestamp();
        fillUnmapped();
      }
      if (logStream!=null && dirty) {
        // Logging continues until frameLag rows have passed without the tracked bin reaching
        // minPower. After that, pendingSave is set instead.
        if (errorCount<frameLag) {
          if (pendingSave && tracking) {
            pendingSave=false;
            // On resuming, the maxRetries rows before the current one are written first. With
            // currentRow 1, maxRetries 2 and bufferLength 10, this writes rows 9 and 0, then row
            // 1.
            int start=currentRow-maxRetries;
            if (start<0) {
              start+=bufferLength;
            }
            for (int i=0; i<maxRetries;i++) {
              writeLogBlock(start*bufferSize);
              start=(start+1)%bufferLength;
            }
          }
          writeLogBlock(currentRow*bufferSize);
          errorCount++;
        } else {
          pendingSave=true;
        }
      }
      if (fileMode) {
        if (stopRequested){
          stopSampling();
        }
        if (abortRequested){
          setIdleState();
        }
      }
    } else {
      capturing=false;
    }
    readIndex=(readIndex+1)%blocksPerRing;
  }

  private void playAudio(float [][] channelData) {
    try {
      renderAudio(channelData,audioBytes);
      int t=audioLine.available();
      int lo=audioBytes.length;
      // The write is limited to what the line can accept without blocking.
      if (t<lo) {
        lo=t;
      }
      if (averageCount==1){
        audioLine.write(audioBytes,0,lo);
      }
    }
    catch (Exception e) {
    }
  }

  private void renderAudio(float [][] channelData, byte [] audioBytes) {
    if (hasRoi || droneMode) {
      int length=delayTable.length;
      for (int i=0; i<fftSize; i++) {
        for (int j=0; j<length; j++) {
          int channelIndex=delayTable [j];
          // Each column of blockSpectra takes channel delayTable[j] shifted by bandIndices[j]
          // samples. Shifts that fall outside the frame read as 0.
          int sliceIndex=i+bandIndices [j];
          if (sliceIndex<fftSize && sliceIndex>=0) {
            blockSpectra[i][j]=(channelData [channelIndex][sliceIndex]);
          } else {
            blockSpectra[i][j]=0.0f;
          }
        }
      }
      powerIteration(blockSpectra, channelData[activeChannels], activeFocus);
    } else {
      float [] a=channelData[activeChannels];
      float [] b=channelData[frameRate];
      for (int i=0; i<fftSize; i++) {
        a[i]=b[i];
      }
    }
    float []spectrogram=channelData[frameRate];
    if (hasRoi || droneMode) {
      spectrogram=channelData[activeChannels];
    }
    int a;
    int b;
    short w;
    int lo=gridCols;
    // resample to the audio rate and convert to 16-bit little-endian PCM
    for (int k=0; k<audioFrames; k++) {
      // Picks one spectrum sample per audio frame, starting at gridCols and clamped to the last
      // index.
      a=lo+k*sampleRate/levelCount;
      if (a>fftSize-1) {
        a=fftSize-1;
      }
      // The cast truncates toward zero, so adding 0.5 rounds only positive values.
      b=(int)(spectrogram[a]+0.5)/4;
      if (b>32767) {
        b=32767;
      }
      if (b<-32767) {
        b=-32767;
      }
      w=(short)b;
      audioSamples[k]=b;
      // Low byte first, giving 16-bit little-endian PCM.
      audioBytes[2*k]=(byte)(w&0xff);
      audioBytes[2*k+1]=(byte)(w>>8);
    }
    // Samples are appended only while a whole batch still fits, so audioOut never overruns.
    if (calibrating && (audioPos < audioCapacity-audioFrames)) {
      for (int k=0; k<audioFrames; k++) {
        audioOut[audioPos++]=audioSamples[k];
      }
    }
  }

  // Estimates the dominant right singular vector of the matrix by power iteration
  // and writes the matrix times that vector, scaled by the vector's mean, to the output.
  private void powerIteration(float [][] matrix, float [] in, boolean b) {
    int rows=matrix.length;
    int columns=matrix[0].length;
    float sum=0.0f;
    // The start vector has unit length, about 0.2236 each for 20 columns.
    float val=(float)(1.0/Math.sqrt(columns));
    for (int i=0; i<columns; i++) {
      bandPowers [i]=val;
    }
    int counter=10;
    // With activeFocus off, one pass is made instead of ten.
    if (!b) {
      counter=1;
    }
    for (int k=0; k<counter; k++) {
      // The iteration uses only the lower half of the rows. The final product below uses every
      // row.
      for (int i=rows/2; i<rows; i++) {
        sum=0.0f;
        for (int j=0; j<columns; j++) {
          sum+=matrix[i][j]*bandPowers [j];
        }
        spectrumPower [i]=sum;
      }
      for (int i=0; i<columns; i++) {
        sum=0.0f;
        for (int j=rows/2; j<rows; j++) {
          sum+=matrix [j][i]*spectrumPower [j];
        }
        bandPowers[i]=sum;
      }
      sum=0.0f;
      for (int i=0; i<columns; i++) {
        sum+=bandPowers[i]*bandPowers [i];
      }
      sum=(float)(1.0/Math.sqrt(sum));
      for (int i=0; i<columns; i++) {
        bandPowers[i]*=sum;
      }
    }
    for (int i=0; i<rows; i++) {
      sum=0.0f;
      for (int j=0; j<columns; j++) {
        sum+=matrix[i][j]*bandPowers[j];
      }
      spectrumPower[i]=sum;
    }
    sum=0.0f;
    for (int j=0; j<columns; j++) {
      sum+=bandPowers[j];
    }
    sum=sum/(float)columns;
    for (int i=0; i<rows; i++) {
      in[i]=sum*spectrumPower[i];
    } 
  }
}
