/*
 * Static resource loaders: loadImages fills a shared image array from numbered PNGs that getImage
 * then indexes, loadShortFile reads a size-prefixed table of 16-bit values and prints it, and
 * readLines splits a '#'-terminated text file into strings.
 */
package app.util;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader{
	
	private static Image[] images=null;
	
	private static final int BUFFER_SIZE=1024;
	
	private ResourceLoader(){
	}
	
	public static Image getImage(int id){
		// Null until loadImages has run, and id must be below the count given there.
		return images[id];
	}
	
	public static void loadImages(int tileCount) throws Exception{
        Runtime r = Runtime.getRuntime();
        images=new Image[tileCount];
		for(int i=0; i != images.length; i++){
			// A failed image is skipped, leaving its slot null, and loading moves on to the next
			// index.
			try {
				System.err.println("Starting Image: " + i + ' ' + r.freeMemory());
				System.gc();
				Thread.sleep(100);
				// Index 3 loads /03.png and index 12 loads /12.png.
				if (i < 10){
					images[i]=Image.createImage("/0"+i+".png");
				} else {
					images[i]=Image.createImage("/"+i+".png");
				}
				System.gc();
			} catch (Exception ex){
			}
		}
	}

	public static void loadShortFile(String fileLocation) throws Exception {
		DataInputStream is = new DataInputStream(fileLocation.getClass().getResourceAsStream(fileLocation));
		int h=1;
		for (int i=0; i < h; i++){
			System.err.println("Starting Image: " + i);
			readShortTable(is);
		}
		is.close();
	}

	private static void readShortTable(DataInputStream is) throws Exception {
        // Two unsigned bytes give width and height, then width*height big-endian shorts follow; 3
        // by 4 means 12 shorts.
        int sX = is.readUnsignedByte();
        int sY = is.readUnsignedByte();
        System.out.println("width==" + sX + ",height==" + sY);
        short[] tmpTable;
        tmpTable=new short[sX*sY];
        for(int i=0; i < tmpTable.length; i++){
        	int r = is.readShort();
        	tmpTable[i]=(short)r;
        	System.out.println("short "+tmpTable[i]);
        }
    }
	
	public static String[] readLines(String fileLocation) throws Exception{
		String[] lines=null;
		System.gc();
		InputStream in=fileLocation.getClass().getResourceAsStream(fileLocation);
		char[] buffer=new char[BUFFER_SIZE];
		int lineNumber=-1;
		int bufferIndex=0,last=0,bufferValue=0;
		while((bufferIndex=in.read())!=-1){
			// A character right after '#' is never stored: a newline ends the entry, and a second
			// '#' clears last so that '##' leaves one '#'.
			if(last=='#'){
				if(bufferIndex=='\n'){
					System.gc();
					if(lineNumber==-1){
						// The first entry sizes the array; a non-numeric count throws, and so does
						// an entry beyond that count.
						lines=new String[Integer.parseInt(new String(buffer,0,bufferValue-1))];
					}
					else{
						// bufferValue-1 drops the '#' stored just before the newline.
						lines[lineNumber]=new String(buffer,0,bufferValue-1);
					}
					bufferValue=0;
					lineNumber++;
				}
				else if(bufferIndex=='#'){
					bufferIndex=0;
				}
			}
			else{
				buffer[bufferValue]=(char)bufferIndex;
				bufferValue++;
			}
			last=bufferIndex;
		}
		return lines;
	}
}
