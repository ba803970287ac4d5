import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Build step: packs plain text into the game's readUTF files. Arguments: (text file, output file, separator regex)... */
public class Pack {
	public static void main(String[] args) throws Exception {
		for (int i = 0; i < args.length; i += 3) {
			String text = new String(Files.readAllBytes(Paths.get(args[i])), "US-ASCII");
			Files.createDirectories(Paths.get(args[i + 1]).getParent());
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[i + 1]))) {
				for (String part : text.split(args[i + 2], -1)) {
					out.writeUTF(part);
				}
			}
		}
	}
}
