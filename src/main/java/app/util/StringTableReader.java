/*
 * Reads a resource into strings: each entry ends in '#' and a newline, the first gives the entry
 * count, and '##' keeps one '#'; "2#\nab#\nc##d#\n" yields {"ab", "c#d"}.
 */
package app.util;

import java.io.InputStream;

public class StringTableReader {
	
	private static final int BUFFER_SIZE=1024;
	
	private StringTableReader(){
	}
	
	public static String[] readLines(String fileLocation) throws Exception{
		String[] lines=null;
		System.gc();
		InputStream in=fileLocation.getClass().getResourceAsStream(fileLocation);
		char[] buffer=new char[BUFFER_SIZE];
		int lineNumber=-1;
		int bufferIndex=0,last=0,bufferValue=0;
		while((bufferIndex=in.read())!=-1){
			if(last=='#'){
				if(bufferIndex=='\n'){
					System.gc();
					if(lineNumber==-1){
						// An entry may hold at most 1023 characters plus its '#', or buffer
						// overflows.
						lines=new String[Integer.parseInt(new String(buffer,0,bufferValue-1))];
					}
					else{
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
