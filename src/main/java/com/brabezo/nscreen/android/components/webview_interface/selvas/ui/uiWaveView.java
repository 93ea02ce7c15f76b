/*
 * Draws a live waveform of 16-bit samples that pushBuffer appends, plus colored vertical markers
 * from addLine. Samples pile up in a growable ShortBuffer whose written part runs from 0 to
 * position(). onDraw reduces each window of samples to a min/max column and caches the columns in
 * m_graphdrawn. Every method that touches the buffer or the lists locks on the view itself.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class uiWaveView extends View {
    Paint m_paint = new Paint();
    /** Bar type */
    int m_bartype = 2;
    int m_progress = 0;
    int m_drawuntil = 100;
    int m_maxfar = 100;
    /**
     * Vertical gain: a sample at half of full scale already reaches the top or bottom edge.
     */
    private int GRAPH_WAVE_HEIGHT_RATE = 2;
    private int GRAPH_WAVE_WITH_RATE = 1; 
    Rect bounds = new Rect();
    /**
     * Each entry is {x, upper y, lower y} of one drawn column.
     */
    List<float[]> m_graphdrawn = new ArrayList<float[]>();
    /**
     * Starts at 160000 samples; pushBuffer doubles it when full, and resetBuffer keeps the grown
     * capacity.
     */
    private ShortBuffer m_totalbuffer = ShortBuffer.allocate(80000*2);
    /**
     * Index of the next column to build; in mode 2 it carries over between draws, so only new
     * samples are scanned.
     */
    private int m_lastXDrawn=0;
    /**
     * Each entry is {sample position, red, green, blue}.
     */
    List<int[]> m_graphline = new ArrayList<int[]>();
    
    public uiWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
   }


   public uiWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public uiWaveView(Context context) {
        super(context);
    }
    
    /**
     * Set the bar type
     * 2. draw reduced colored waveform 
     * 3. draw full source colored waveform
     * @param type
     */
    public void setBarType(int type){
    	m_bartype = type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	if (m_bartype==2||m_bartype==3){
	        int i=0;
	    	m_paint.setColor(Color.GRAY);
	    	canvas.drawRect(0, 0, this.getWidth(),  this.getHeight(), m_paint);
	        int heightmax = this.getHeight();
	        int widthmax = this.getWidth();
	        int minVal = 32767;
	        int maxVal = -32768;
	        int posStart = 0;
	        int samplePerPix = 200;
	        boolean fulldraw = false;
			
			if (m_bartype == 3)
				fulldraw = true;
	        synchronized(this){
	        	posStart = m_totalbuffer.position();
	        	if (fulldraw){
	        		// Spreads all samples across the width, e.g. 48000 samples on 480 pixels gives
	        		// 100 per column.
	        		samplePerPix = m_totalbuffer.position()/(widthmax<=1?1:widthmax);
	        		m_graphdrawn.clear();
	        		m_lastXDrawn = 0;
	        	}
	        	for(i=0; i < widthmax; i++){
	        		int posMin = m_lastXDrawn * samplePerPix;
	        		// each column scans a fixed window of 80 samples
	        		int posMax = posMin + 80;
	        		// Stops at the first window not fully written; later samples are picked up on
	        		// a later draw.
	        		if (posMax>=m_totalbuffer.position())
	        			break;
	        		minVal = 32767;
	        		maxVal = -32768;
	        		for(int j=posMin;j<posMax;j++){
	    				minVal = Math.min(minVal,m_totalbuffer.get(j));
	    				maxVal = Math.max(maxVal,m_totalbuffer.get(j));
	    			}
	        		float heightHalf = heightmax>>1;
	        		float[] grapha = new float[3];
	        		grapha[0] = m_lastXDrawn * GRAPH_WAVE_WITH_RATE;
	        		// Maps a sample to y with zero on the center line, e.g. height 200 and maxVal
	        		// 16383 gives 100 - 100*0.5*2, about 0, the top edge.
	        		float tmp = heightHalf - maxVal * heightHalf / 32767.0F * GRAPH_WAVE_HEIGHT_RATE;
	        		float tmp2 = heightHalf - minVal * heightHalf / 32767.0F * GRAPH_WAVE_HEIGHT_RATE;
	        		// Ordered so [1] is the upper end and [2] the lower end of the line.
	        		grapha[1] = Math.min(tmp, tmp2);
	        		grapha[2] = Math.max(tmp, tmp2);
	        		m_graphdrawn.add(grapha);
	    			
	    			m_lastXDrawn++;
	        	}
			int disW=0;
			if(m_graphdrawn.size()>0){
				float[] tmp = m_graphdrawn.get( m_graphdrawn.size()-1);
				// Once the newest column passes the right edge, disW shifts every column left so
				// the newest lands at x = width, e.g. width 480 and last x 600 gives -120, and
				// columns below x 120 are skipped.
				if (tmp[0]>widthmax){
					disW = (int) (widthmax - m_graphdrawn.get(m_graphdrawn.size()-1)[0]);
				}
			}
			//Draw the line
			// 2. draw reduced colored waveform 
			{
				m_paint.setColor(Color.GREEN);
				for(i=0; i < m_graphdrawn.size(); i++){
	      			float[] tmp=m_graphdrawn.get(i);
	      			if (tmp[0]+disW<0)
		      		    continue;
		      		canvas.drawLine(tmp[0]+disW, tmp[1], tmp[0]+disW, tmp[2], m_paint);
	      		}
				int heightMid = heightmax>>1;
				// The center line spans only the columns built so far.
				canvas.drawLine(0, heightMid, m_lastXDrawn, heightMid, m_paint);
			}
			// Draw the colored marker lines
			// 3. draw full source colored waveform 
			if (fulldraw&&posStart>0){
				// Markers scale like the columns, e.g. width 480, 48000 samples and a marker at
				// 24000 give x 240.
				float widthratio = ((float)widthmax)/posStart;
				for(i=0; i < m_graphline.size(); i++){
					int[] graphaa = m_graphline.get(i);
					int tmppos =(int) (((float)graphaa[0])*widthratio);
					if (tmppos>=0 && tmppos<widthmax){					
						m_paint.setColor(Color.rgb(graphaa[1], graphaa[2], graphaa[3]));
						canvas.drawLine(tmppos, 0, tmppos, heightmax, m_paint);
					}
				}
			}
	        }
				
    	} 
    }

	public void pushBuffer(short[] buffer){
		if (buffer!=null && buffer.length>0){
	    	synchronized(this){
	    		// After flip, put copies only the written samples, and the new buffer ends with
	    		// its position at the old sample count.
	    		while (m_totalbuffer.remaining()<buffer.length){
	    			ShortBuffer m_totalbuffertmp = ShortBuffer.allocate(m_totalbuffer.limit()*2);
	    			// Only the written samples are copied, from 0 up to position().
	    			m_totalbuffer.flip();
	    			m_totalbuffertmp.put(m_totalbuffer);
	    			m_totalbuffertmp.position(m_totalbuffer.position());
	    			m_totalbuffer = m_totalbuffertmp;
	    		}
	    		m_totalbuffer.put(buffer);
	    	}
		}
		// Redraw is requested even when nothing was added.
		invalidate();
	}
    public void resetLine(){
    	synchronized(this){
    		m_graphline.clear();
    	}
    }
	
    public void addLine(int position, int tr, int tg, int tb){
    	synchronized(this){
        		m_graphline.add(new int[]{ position, tr, tg, tb });
    	}
    }	
    public void resetBuffer(){
    	synchronized(this){
    		m_graphdrawn.clear();
	    	// clear resets position to 0 but leaves markers in m_graphline.
	    	m_totalbuffer.clear();
	    	m_totalbuffer.position(0);
    		m_lastXDrawn = 0;
    	}
    	invalidate();
    }
	public boolean GetBuffer(FileChannel outchannel) throws IOException{
    	synchronized(this){
	    	if (m_totalbuffer.position()>0){
			    // Two bytes per sample; writes go through a short view, so buf keeps position 0
			    // and all of it is written.
			    ByteBuffer buf=ByteBuffer.allocate(m_totalbuffer.position()*2);
			    buf.order(ByteOrder.LITTLE_ENDIAN);
			    ((ShortBuffer)buf.asShortBuffer().put(m_totalbuffer.array(), 0, m_totalbuffer.position())).position(0);
			    outchannel.write(buf);
			    return true;
	    	}else {
	    		return false;
	    	}
    	}
    }

	public short[] GetBuffer() {
		synchronized(this){
			// Returns the backing array at full capacity; only the first position() entries hold
			// pushed samples.
			return m_totalbuffer.array();
		}
	}

    
    
}
