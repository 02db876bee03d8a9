import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Loads the game's resources, which lie under /res/ in the jar. */
final class ResourceManager{

	private static ResourceManager instance;

	static ResourceManager getInstance(){
		// The instance is created on first use.
		if(instance==null) instance=new ResourceManager();
		return instance;
	}

	/** @return the bytes of the resource, or null when it cannot be read */
	byte[] load(String name){
		try{
			InputStream in=getClass().getResourceAsStream("/res/"+name);
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			// The stream is read in 512-byte chunks until the end, because the resource length is
			// not known beforehand.
			byte[] buffer=new byte[512];
			int read;
			while((read=in.read(buffer))!=-1) out.write(buffer,0,read);
			in.close();
			return out.toByteArray();
		}
		catch(IOException e){
			return null;
		}
	}
}
