import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames side by side. A .s resource is one byte, the frame count, then the
 * sheet as a PNG.
 */
final class Sprite{

	boolean visible=true;
	int frame;

	private final Image sheet;
	private final int frameCount;
	private final int width;

	Sprite(byte[] data){
		// The count byte is signed, so it must be 1 to 127; 0 would divide by zero below.
		frameCount=data[0];
		sheet=Image.createImage(data,1,data.length-1);
		// The width rounds down, so a 100 px sheet of 3 frames gives 33 px frames.
		width=sheet.getWidth()/frameCount;
	}

	int getWidth(){
		return width;
	}

	int getHeight(){
		return sheet.getHeight();
	}

	int getFrameCount(){
		return frameCount;
	}

	/** Paints frame {@link #frame} with its top-left corner at x, y. */
	void paint(Graphics g, int x, int y){
		// frame must be below frameCount; otherwise drawRegion throws because the region lies
		// outside the sheet.
		g.drawRegion(sheet,frame*width,0,width,sheet.getHeight(),0,x,y,Graphics.TOP|Graphics.LEFT);
	}
}
