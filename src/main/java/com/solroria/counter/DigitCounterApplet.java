/*
 * An applet that shows a number as a row of digit cells and animates increases by scrolling each
 * digit upward like an odometer. init reads the look and limits from applet parameters, and start
 * builds an off-screen image and lays out the digits. setCurrentValue plans an animation and hands
 * it to a background worker thread. The worker and update share the digit, digitY and digitDeltaY
 * arrays: the worker moves offsets and repaints, and update draws the moving cells off screen and
 * masks everything outside the counter window. Each new value first stops any running worker and
 * waits on proceedLock until the worker signals that it has left its loop.
 */
package com.solroria.counter;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.StringTokenizer;

/*
 * 主要提供计数器的显示功能，用数字变化的方式表示数值的变化.
 * 用综合延迟和每次刷新的时间，计算出延迟周期内需要刷新的次数。默认延迟周期为一秒。
 * 如果每次刷新的时间已经是大于或等于最小刷新时间，则直接利用修改总的刷新次数的方式实现延迟。
 * 否则以最小刷新时间刷新，并调整每次刷新的位移量。
 * 最小刷新时间由参数minrefreshrate指定。
 */

public class  DigitCounterApplet extends Applet {
    private Color bgColor;
    private Color txtBgColor;
    private Color txtFgColor;
    private Color borderColor;
    private Image offImage;
    private Graphics gr;
    private int borderThickness = 1; //框边线的宽度。

    private Font font;
    private int fontSize = 30;
    private int width,height;
    private int digitWidth,digitHeight;
    private int digitSize = 6;      //数字位数。

    private int x,y;
    private long maxValue = 0;
    private volatile long currentValue = 0L;
    /**
     * digit[i] is the digit at place 10^i, so index 0 is the units digit.
     */
    private volatile int[] digit;
    /**
     * Upward scroll offset of each cell in pixels, from 0 down to just above -digitHeight.
     */
    private volatile double[]digitY;
    /**
     * Pixels each cell moves per worker step; zero means the cell is still.
     */
    private volatile double[]digitDeltaY;
    private int[] digitX;

    private volatile long loopCount ;   //完成整个数字刷新需要刷新的次数。
    /**
     * Current worker; setting it to null ends the worker's loop at its next check, because the
     * loop runs only while its thread is still me.
     */
    private Thread me;
    private int delay = 1000;           //延迟周期。
    private int minRefreshRate = 1;     //最小刷新延迟。
    private volatile long sleepTime;

    private Object proceedLock = new Object();
    /**
     * True while no worker runs; setters wait on proceedLock until it is true.
     */
    private volatile boolean threadStopped = true;

    public void init() {
        bgColor = getColor(getParameter("bgcolor"),Color.white);
        txtBgColor = getColor(getParameter("txtbgcolor"),Color.green);
        txtFgColor = getColor(getParameter("txtfgcolor"), Color.red);
        borderColor = getColor(getParameter("bdcolor"), Color.black);

        borderThickness = (int)getParamValue(getParameter("bdthickness"), borderThickness);
        // Only an upper cap is needed, because getParamValue already turns negatives into the
        // default.
        borderThickness = borderThickness > 4 ? 4 : borderThickness;

        digitSize = (int)getParamValue(getParameter("digitsize"), digitSize);
        // At most 18 digits, so 10^digitSize still fits in a long.
        digitSize = digitSize <= 18 ? digitSize : 18;

        digit = new int[digitSize];
        digitX = new int[digitSize];
        digitDeltaY = new double[digitSize];
        digitY = new double[digitSize];
        maxValue = (long)Math.pow(10, digitSize);

        fontSize = (int)getParamValue(getParameter("fontsize"), fontSize);
        fontSize = fontSize > 0 ? fontSize : 30;

        delay = (int)getParamValue(getParameter("delay"), delay);
        delay = delay > 0 ? delay : 1000;

        minRefreshRate = (int)getParamValue(getParameter("minrefreshrate"), minRefreshRate);
        minRefreshRate = minRefreshRate > 0 ? minRefreshRate : 1;
        // minRefreshRate ends up between 1 and delay; for example, 5000 with a delay of 1000
        // becomes 1000.
        minRefreshRate = minRefreshRate < delay ? minRefreshRate : delay;

        currentValue = getParamValue(getParameter("initialvalue"), currentValue);
        // A value needing more digits than are shown falls back to 0.
        currentValue = currentValue < maxValue ? currentValue : 0L;

        String fontName = getParameter("font");
        if(fontName == null) fontName = "Arial";

        font = new Font(fontName, Font.BOLD, fontSize);

        x = (int)getParamValue(getParameter("x"),x);
        y = (int)getParamValue(getParameter("y"),y);
    }

    public void start() {
        width = getSize().width;
        height = getSize().height;
        // The image and digit metrics are made only once, so a restart keeps them.
        if (offImage == null) {
            offImage = createImage(width, height);
            gr = offImage.getGraphics();
            gr.setFont(font);
            FontMetrics fm = gr.getFontMetrics();
            digitWidth = fm.stringWidth("5")+5;
            digitHeight = fm.getHeight();
            gr.setColor(bgColor);
            gr.fillRect(0, 0, width, height);
        }
        initDigit(currentValue);
    }

    public void stop() {
        me = null;
    }


    public void destroy() {
        me = null;
        if(gr != null) {
            gr.dispose();
            gr = null;
        }
        if(offImage != null) {
            offImage.flush();
            offImage = null;
        }
    }


    public void update(Graphics g) {
        // A moving cell draws its digit at the offset and the next digit one cell below, so
        // scrolling up brings the next digit into view.
        for(int i = digitSize-1; i >= 0; i--){
            if(digitDeltaY[i] > 0){
                drawDigit(gr,digitX[i],(int)digitY[i]+y,digit[i]);
                drawDigit(gr,digitX[i],(int)digitY[i]+y+digitHeight,(digit[i]+1)%10);
            }else{
                drawDigit(gr,digitX[i],(int)digitY[i]+y,digit[i]);
            }
        }
        // Cells drawn at an offset spill outside the counter row, so background is painted above,
        // below, left and right of it, leaving only the window visible.
        gr.setColor(bgColor);
        gr.fillRect(x,0,width,y); // 上
        gr.fillRect(x,y+digitHeight+1,width,height);  // 下
        gr.fillRect(0,0,x,y); // 左
        gr.fillRect(x+digitSize*digitWidth+1,y,width,height); // 右
        gr.setColor(borderColor);
        gr.fillRect(x,y,digitSize*digitWidth,borderThickness);                      // 上边框
        gr.fillRect(x,y+digitHeight-borderThickness+1,digitSize*digitWidth,borderThickness);    // 下边框

        g.drawImage(offImage, 0, 0, this);
    }

    /**
     * Draws the digits at rest on row y, ignoring scroll offsets.
     */
    public void paint(Graphics g) {
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        for(int i = digitSize-1; i >=0; i--){
            drawDigit(g,digitX[i],y,digit[i]);
        }
    }

    public long getCurrentValue(){
        return currentValue;
    }

    public void setCurrentRefreshRate(int rate){
        // The next setCurrentValue replaces sleepTime again.
        if(rate < minRefreshRate)return;
        sleepTime = rate;
    }


    /**
     * Unlike setCurrentValue, this accepts lower values and jumps to the value with no animation.
     */
    public void setInitValue(long initValue) {
        if (initValue < 0 || initValue >= maxValue)
            throw new IllegalArgumentException();
        me = null;
        // The digits are reset only after a running worker has left its loop, as in setCurrentValue.
        try {
            synchronized (proceedLock) {
                while (!threadStopped) proceedLock.wait();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentValue = initValue;
        initDigit(currentValue);
        repaint();
    }

    public void setCurrentValue(long value) {
        if (value < 0 || value >= maxValue)
            throw new IllegalArgumentException();
        if(value <= currentValue) return; //不接受小于或等于当前数字的值。

        // Before start has measured the font there is nothing to animate, so the value is only
        // stored, and start shows it.
        if (digitSize == 0 || digitHeight == 0 || digitWidth == 0){
            currentValue = value;
            return;
        }
        me = null;

        try {
            synchronized (proceedLock) {
                while (!threadStopped) {
                    proceedLock.wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        currentValue = value;
        // The value the digits show now; this lags currentValue if a previous scroll was cut
        // short.
        long lastValue = getLastValue();
        if(lastValue >= currentValue)return;
        long incValue = currentValue - lastValue;
        double delta;

        // Integer division chooses the mode. With delay 1000, digitHeight 20 and an increase of 1,
        // 1000/20 = 50 ≥ 1, giving 20 one-pixel steps 50 ms apart. An increase of 100 gives
        // 1000/2000 = 0, so with minRefreshRate 1 the else branch sleeps 1 ms and moves
        // 100/1000*20*1 = 2 pixels per step for 1000 steps.
        if (delay / (incValue * digitHeight) >= minRefreshRate) {
            loopCount = incValue * digitHeight;
            sleepTime = delay / loopCount;
            delta = 1;
        } else {
            sleepTime = minRefreshRate ;
            delta = ((double)incValue / delay * digitHeight)*sleepTime ;  //注意整型数和实型数的转化。
            loopCount = delay / sleepTime;
        }

        for(int i = digitSize -1; i >=0; i--){
            long power = (long)Math.pow(10,i);
            // Counts how often digit i changes from lastValue to lastValue+incValue. For i=1,
            // going from 7 to 12 gives (7+5)/10 + 0 = 1; for i=0 the count is incValue.
            long alterTimes = (lastValue%power + incValue%power)/power + incValue/power;
            // In the first mode delta*loopCount equals incValue*digitHeight, so the cell travels
            // alterTimes cells less its leftover offset (digitY ≤ 0) and lands on a digit
            // boundary.
            digitDeltaY[i] = ((double)alterTimes/ incValue)*delta+digitY[i]/loopCount;
        }

        // Set here, not in the worker, so that a call made before the worker runs still waits.
        threadStopped = false;
        me = new Thread(worker);
        me.start();

    }

    private Runnable worker = new Runnable(){
        public void run(){
            workerRun();
            // Marking the stop and notifying happen under the lock, so a setter checking
            // threadStopped before it waits cannot miss the wake-up.
            synchronized (proceedLock) {
                threadStopped = true;
                proceedLock.notifyAll();
            }
        }
    };


    private void workerRun() {
        try {
             //已经运行的次数，与loopCount比较以限制刷新次数。
            for(long loop = 0; (getLastValue() < currentValue) && (loop < loopCount) && me == Thread.currentThread(); loop++) {
                for(int i = 0; i < digitSize; i++){
                    digitY[i] -= digitDeltaY[i];
                    if(digitY[i] <= -digitHeight){
                        // Passing one or more cell heights advances the digit that many places mod
                        // 10 and keeps the rest. With digitHeight 20, digitY -45 adds 2 and leaves
                        // -5, since % keeps the dividend's sign.
                        digit[i] = (digit[i]+(int) (digitY[i]/(-digitHeight)))%10;
                        digitY[i] %= -digitHeight;
                    }

                }
                repaint();
                Thread.sleep(sleepTime);
            }
        } catch (Exception e) { }
        // Only a worker that was not replaced snaps the digits to the exact target, clearing
        // leftover fractional offsets.
        if(me == Thread.currentThread()){
            initDigit(currentValue);
            repaint();
        }
    }

    private void initDigit(long value){
        long temp = value%maxValue;
        for(int i = digitSize-1; i >=0; i--){
            long power = (long)Math.pow(10,i);
            digit[i] = (int)(temp/power);
            // The most significant digit sits at x and the units digit is rightmost; with 6 digits
            // of width 25, digit[0] is at x+125.
            digitX[i] = x + (digitSize-i-1)*digitWidth;
            digitY[i] = 0;
            digitDeltaY[i] = 0;
            temp %= power;
        }
    }

    private void drawDigit(Graphics g, int x, int y, int digit) {
        g.setColor(txtBgColor);
        g.fillRect(x, y, digitWidth, digitHeight);
        g.setColor(borderColor);
        for (int i=0; i<borderThickness; i++)
            g.drawRect(x+i, y+i, digitWidth-i*2, digitHeight-2*i);
        //由于字体和数字高度不符，需要中心偏移一下。
        g.setColor(txtFgColor);
        // The baseline sits fontSize below the top, raised by half the spare height; fontSize 30
        // and digitHeight 35 give y+28.
        g.drawString(""+digit, x+3, y + fontSize-(digitHeight-fontSize)/2);
    }

    /**
     * Expects three whitespace-separated integers such as "255 0 0"; any other count gives the
     * default, and a non-integer token throws NumberFormatException.
     */
    private Color getColor(String para, Color dfColor) {
        if(para == null) return dfColor;
        StringTokenizer st = new StringTokenizer(para);
        int[] rgb = new int[3];
        if(st.countTokens() == 3){
            for(int k=0; st.hasMoreTokens(); k++)
                rgb[k] = Integer.parseInt(st.nextToken());
        }else return dfColor;
        return new Color(rgb[ 0 ], rgb[ 1 ], rgb[ 2 ]);
    }
    /**
     * Missing, empty or negative values give the default; non-numeric text throws
     * NumberFormatException from parseLong.
     */
    private long getParamValue(String param, long dfValue) {
        if(param == null || param.equals("")) return dfValue;
                long ret = Long.parseLong(param);
        return ret >= 0 ? ret : dfValue;
    }
    /**
     * Rebuilds the number the cells show, starting from the units digit.
     */
    private long getLastValue(){
        long value = 0;
        long power = 1;
        for(int i = 0; i < digitSize; i++, power*=10)
            value += digit[i]*power;
        return value;
    }

}
