// Stand-in for the backup tool that the launcher's BASbackup button runs as
// java -jar ../BASbackup/BASbackup.jar ip=ADDRESS[:PORT]. It backs nothing up: like a backup
// tool it first writes console output, over a pipe's 64 KiB on stdout and stderr, then appends its
// arguments, one line a run, to BASbackup.log beside its jar, and exits.
import java.io.File;
import java.io.FileWriter;

public class BASbackup {
	public static void main(String[] args) throws Exception {
		for (int i = 1; i <= 20000; i++) {
			System.out.println(i);
			System.err.println(i);
		}
		File dir = new File(BASbackup.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		try (FileWriter log = new FileWriter(new File(dir, "BASbackup.log"), true)) {
			log.write(String.join(" ", args) + "\n");
		}
	}
}
