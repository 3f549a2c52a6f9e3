package mr.ultrasound;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Writes exam and station folders in the layout the native core stand-in reads. */
public final class Exams {

	/** An exam under root/PATIENTDATA/day/id: patient.txt and the named images (frames are real pictures). */
	public static File exam(File root, String day, String id, String name, String time, String... images) {
		File dir = new File(root, "PATIENTDATA/" + day + "/" + id);
		dir.mkdirs();
		write(new File(dir, "patient.txt"), "id=" + id + "\nname=" + name + "\ntype=ABD\nsex=F\nage=30\nbirthday=19900101\ntime="
				+ time + "\ndescription=exam of " + name + "\n");
		for (String image : images) {
			File f = new File(dir, image);
			f.getParentFile().mkdirs();
			String ext = image.substring(image.lastIndexOf('.') + 1).toLowerCase();
			try {
				if (ext.equals("png") || ext.equals("jpg")) {
					BufferedImage picture = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
					for (int x = 0; x < 32; x++)
						for (int y = 0; y < 24; y++)
							picture.setRGB(x, y, x < 16 ? 0x3366cc : 0xcc6633);
					ImageIO.write(picture, ext.equals("png") ? "png" : "jpeg", f);
				} else {
					write(f, "RIFF cine " + image);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return dir;
	}

	/** A station folder: station.txt with its name, address, password and any more key=value lines. */
	public static File station(File stations, String name, String ip, String password, String... more) {
		File dir = new File(stations, name);
		dir.mkdirs();
		String text = "name=" + name + "\nip=" + ip + "\npassword=" + password + "\n";
		for (String line : more)
			text += line + "\n";
		write(new File(dir, "station.txt"), text);
		return dir;
	}

	static void write(File f, String text) {
		try (OutputStream os = new FileOutputStream(f)) {
			os.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
