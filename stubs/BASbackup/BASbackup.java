// Stand-in for the backup tool that the launcher's BASbackup button runs as
// java -jar ../BASbackup/BASbackup.jar ip=ADDRESS[:PORT]. It backs nothing up: it appends its
// arguments, one line a run, to BASbackup.log beside its jar, and exits.
import java.io.File;
import java.io.FileWriter;

public class BASbackup {
	public static void main(String[] args) throws Exception {
		File dir = new File(BASbackup.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		try (FileWriter log = new FileWriter(new File(dir, "BASbackup.log"), true)) {
			log.write(String.join(" ", args) + "\n");
		}
	}
}
