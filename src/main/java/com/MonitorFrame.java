/*
 * Runs a Swing window that launches an external emulator program with a chosen platform, IPv4
 * interface, netmask and web port, then watches the working directory for trigger files. Startup
 * ends any stray emulator processes, clears old trigger files, builds the widgets and fills the
 * platform and interface lists. Start builds command lines into static fields, and the background
 * MonitorTask reads them; the task ends the whole program when it finishes. Kill and window close
 * leave an emu-kill file and exit, and static fields carry the running flag and the chosen
 * interface between handlers.
 */
package com;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MonitorFrame extends JFrame {
	private static final boolean DBUG = false;
	final String appName = "BAScontrol Emulator ";
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private static JButton BtnStart;
	private static JButton BtnCancel;
	private static JButton BtnKill;
	private static JComboBox<String> CbxPlatform;
	private static JComboBox<String> CbxInterface;
	private static JTextField EbxNetmask;
	private static JTextField EbxWebPort;
	
	/**
	 * Port text captured at Start; the backup button reuses it as the address suffix.
	 */
	private static String webPort;

	/**
	 * Interface chosen at Start; the backup button reads it only while the task runs, so it is set
	 * by then.
	 */
	private static IfeData curIfeData;
	/**
	 * Launches cl_start once, then every second checks for emu-restart (relaunch with cl_restart)
	 * and emu-exit (stop polling). Afterwards done() runs on the event thread and ends the program
	 * with result as the exit status.
	 */
	public static class MonitorTask extends SwingWorker<Void, Void> {
		/*
		 * Main task. Executed in background thread.
		 */
		int result;
		/**
		 * Error text shown by done(); null means no dialog.
		 */
		String msg;
		@Override
		public Void doInBackground() {
			// Nothing reads the emulator's output, so it is discarded rather than left to fill a
			// pipe and block the emulator.
			ProcessBuilder pb = new ProcessBuilder().redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD);

			try {
				// Splitting on runs of whitespace turns the joined command string back into an
				// argument array; the started process is neither kept nor waited on.
				pb.command(cl_start.split("\\s+")).start();
				while(true) {
					// A trigger file is noticed up to about one second after it appears.
					Thread.sleep(1000);

					File fd = new File("emu-restart");
					if(fd.exists()) {
						// Deleting the file first keeps the same emu-restart file from causing
						// another relaunch on the next poll.
						fd.delete();
						// Unlike the first launch, the restart command carries -no_browser.
						pb.command(cl_restart.split("\\s+")).start();
					}
					fd = new File("emu-exit");
					if(fd.exists()) {
						fd.delete();
						break;
					}
				}  
			}
			catch (IOException e) { e.printStackTrace(); msg = e.getMessage(); result = 1; }        
			catch (InterruptedException e) { e.printStackTrace(); }

			return null;
		}

		@Override
		public void done() {
			taskRunning = false;
			CbxPlatform.setEnabled(true);
			CbxInterface.setEnabled(true);
			EbxWebPort.setEnabled(true);
			// A run that could not start or restart the emulator tells the user why.
			if(msg != null)	JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
			// Ends the whole JVM, window included: status 0 after an exit file or an interrupt, 1
			// after a launch failure.
			System.exit(result);
		}
	}
	private static MonitorTask task;
	/**
	 * True from a Start click until the program exits; it gates the Start, Cancel, Kill and backup
	 * buttons.
	 */
	private static boolean taskRunning = false;
	private static boolean isLinux = false;
	/**
	 * Holds the last chosen platform name. Each platform selection change writes it, and startup
	 * reads it.
	 */
	private static final String DEF_PLATFORM = "./default_platform";
	
	/**
	 * One IPv4 address of one interface; an interface with several IPv4 addresses yields several
	 * entries.
	 */
	private static class IfeData {
		String name;
		String addr;	// old style notation, 127.0.0.1, not CIDR 127.0.0.1/24
		String mask;	// dotted decimal, converted from Inetaddress prefix length
		String display;
	}
	/**
	 * Kept in the same order as the interface combo items, so a combo index is also an index here.
	 */
	private static Vector<IfeData> ifeData = new Vector<IfeData>();

	/**
	 * Built by the Start click and read by MonitorTask; cl_restart is cl_start plus -no_browser.
	 */
	private static String cl_start = "";
	private static String cl_restart = "";
	
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Runs before any window is built; a matching name in the process list ends the
				// program with status 1.
				if(processRunning("BAScontrol")) {
					JOptionPane.showMessageDialog(null, "BASemulator is already running", "ERROR", JOptionPane.ERROR_MESSAGE);
					System.exit(1);
				}
				try {
					MonitorFrame frame = new MonitorFrame();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Runs ps ax on Linux and tasklist on any other OS, reads all of its output and reports
	 * whether the name appears anywhere in it as a substring. A failure to run the command yields
	 * false.
	 */
	public static boolean processRunning(String appName) {
		ProcessBuilder pb;
		if(System.getProperty("os.name").equals("Linux"))	pb = new ProcessBuilder("ps","ax");
		else	pb = new ProcessBuilder("tasklist");
		try {
			Process p = pb.start();
			String output = IOUtils.toString(p.getInputStream());
			p.getInputStream().close();
			return output.contains(appName);
		}
		catch(IOException e) {}
		return false;
	}

	/**
	 * Create the frame.
	 */
	public MonitorFrame() throws IOException {
		String os = System.getProperty("os.name");		
		// Only the exact name Linux counts; every other OS gets the Windows commands.
		isLinux = os.equals("Linux");

		if(isLinux)	{
			// Kills process that matches the passed in name
			Runtime.getRuntime().exec("killall BAScontrol");			
		}
		else {
			// Forcibly ends processes with the emulator's Windows image name; as in the Linux
			// branch, the command is not waited on.
			Runtime.getRuntime().exec("taskkill /F /IM BAScontrol.exe");			
		}
		
		// Make sure trigger files don't already exist
		File fd = new File("emu-restart");
		if(fd.exists())	fd.delete();
		fd = new File("emu-exit");
		if(fd.exists())	fd.delete();
		fd = new File("emu-kill");
		if(fd.exists())	fd.delete();

		// Must come first: it creates the static widgets that the next three calls fill, and
		// showNetmask needs the filled interface list.
		initComponents();
		getPlatforms();
		getInterfaces();
		showNetmask();
	}
	
	static void getPlatforms() {
		File platFolder = new File("./platforms");
		// list() returns null when the folder is missing or unreadable; an empty folder gives an
		// empty array and skips this error.
		String[] platforms = platFolder.list();
		if(platforms == null) {
			JOptionPane.showMessageDialog(null, "No platforms found, or no ./platforms folder", "ERROR", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		
		String defName;
		try {
			// The whole file content is taken as the saved name; a missing file leaves the first
			// entry selected.
			byte[] encoded = Files.readAllBytes(Paths.get(DEF_PLATFORM));
			defName = new String(encoded);
		}
		catch(IOException e) {
			defName = "";
		}
		
		// Sort platforms by name
		Arrays.sort(platforms);

		CbxPlatform.setModel(new DefaultComboBoxModel<String>(platforms));
		// The new model already selects the first sorted entry; switching to the saved name fires
		// the platform listener, which rewrites the file.
		if(defName.length() != 0)	CbxPlatform.setSelectedItem(defName);
	}
	
	/**
	 * Rebuilds ifeData from every interface's IPv4 addresses, then replaces the interface combo
	 * model with their display strings in the same order.
	 */
	static void getInterfaces() throws SocketException {
		ifeData.clear();
		Enumeration<NetworkInterface> netIfeEnum = NetworkInterface.getNetworkInterfaces();
		while(netIfeEnum.hasMoreElements()) {
			NetworkInterface netIfe = netIfeEnum.nextElement();
			List<InterfaceAddress> ifeAddrList = netIfe.getInterfaceAddresses();
			String netIfeName = netIfe.getName();
			
			Iterator<InterfaceAddress> ifeAddrIt = ifeAddrList.iterator();
			while(ifeAddrIt.hasNext()) {
				InterfaceAddress ifeAddr = ifeAddrIt.next();
				InetAddress inetAddr = ifeAddr.getAddress();
				if(!(inetAddr instanceof Inet4Address))	continue;	// only capture IPv4 Inet Addresses
				IfeData id = new IfeData();		
				id.name = netIfeName;
				id.addr = inetAddr.toString().substring(1);			// remove '/' character
				int maskLen = ifeAddr.getNetworkPrefixLength();
				id.mask = pfxLenToString(maskLen);
				// For example, eth0:192.168.1.5.
				id.display = id.name + ":" + id.addr;
				ifeData.add(id);
			}
		}
		
		String[] sa = new String[ifeData.size()];
		Iterator<IfeData> it = ifeData.iterator();
		int i = 0;
		while(it.hasNext()) {
			sa[i++] = it.next().display;
		}
		CbxInterface.setModel(new DefaultComboBoxModel<String>(sa));
	}
	
	static void showNetmask() {
		// The combo index goes straight into ifeData, which relies on the shared ordering.
		int idx = CbxInterface.getSelectedIndex();
		EbxNetmask.setText(ifeData.get(idx).mask);
	}
	
	/**
	 * Turns a prefix length into a dotted mask. For 24, the shift gives 0xffffff00, so the octets
	 * from low to high are 0, 255, 255, 255 and the result is 255.255.255.0. For 20, the shift
	 * gives 0xfffff000, and the result is 255.255.240.0.
	 */
	static String pfxLenToString(int pfxLen) {
		int mask = 0xffffffff;
		int octet[] = new int[4];		
		
		mask <<= 32 - pfxLen;
		// The arithmetic shift copies the sign bit in, but each step keeps only the low eight
		// bits, so the octets are unaffected.
		octet[0] = mask & 0xff;	mask >>= 8;
		octet[1] = mask & 0xff;	mask >>= 8;
		octet[2] = mask & 0xff;	mask >>= 8;
		octet[3] = mask & 0xff;	
		// The octets were taken low byte first, so they print in reverse.
		return String.format("%d.%d.%d.%d", octet[3], octet[2], octet[1], octet[0]);
	}
	
	public void initComponents() {
		ImageIcon img = new ImageIcon(this.getClass().getClassLoader().getResource("basEmu_11k.png"));
		this.setIconImage(img.getImage());
		setTitle(appName);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		addWindowListener( new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				// Leaves an emu-kill file before the JVM exits, as the Kill button does.
				File fd = new File("emu-kill");
				try {
					fd.createNewFile();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				System.exit(0);   
				dispose();
			}
		});		
		
		setBounds(100, 100, 450, 503);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With no layout manager, every widget below gets fixed bounds.
		contentPane.setLayout(null);
		
		JLabel label = new JLabel("Platform");
		label.setBounds(135, 68, 180, 15);
		contentPane.add(label);
		
		CbxPlatform = new JComboBox<String>();
		// Saves each new selection so the next launch preselects it; a write error is only
		// printed.
		CbxPlatform.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				String defName = (String)CbxPlatform.getSelectedItem();
				try {
					FileUtils.writeStringToFile(new File(DEF_PLATFORM), defName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		CbxPlatform.setBounds(135, 83, 180, 24);
		contentPane.add(CbxPlatform);
		
		JLabel labelInterface = new JLabel("Interface IP");
		labelInterface.setBounds(135, 119, 180, 15);
		contentPane.add(labelInterface);
		
		CbxInterface = new JComboBox<String>();
		// Keeps the read-only netmask field in step with the chosen interface.
		CbxInterface.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				showNetmask();
			}
		});
		CbxInterface.setBounds(135, 133, 180, 24);
		contentPane.add(CbxInterface);
		
		JLabel labelNetmask = new JLabel("Netmask");
		labelNetmask.setBounds(135, 169, 180, 15);
		contentPane.add(labelNetmask);
		
		EbxNetmask = new JTextField();
		// Placeholder; showNetmask replaces it once the interfaces are loaded.
		EbxNetmask.setText("255.255.255.0");
		EbxNetmask.setEnabled(false);
		EbxNetmask.setEditable(false);
		EbxNetmask.setColumns(10);
		EbxNetmask.setBounds(135, 183, 180, 19);
		contentPane.add(EbxNetmask);
		
		JLabel labelWebPort = new JLabel("Web Server Port");
		labelWebPort.setBounds(135, 215, 180, 15);
		contentPane.add(labelWebPort);
		
		EbxWebPort = new JTextField();
		// The port text is passed on as typed, without checks.
		EbxWebPort.setText("5001");
		EbxWebPort.setColumns(10);
		EbxWebPort.setBounds(135, 229, 180, 19);
		contentPane.add(EbxWebPort);
		
		BtnStart = new JButton("Start Emulator");
		BtnStart.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(taskRunning)	return;

				String platform = (String)CbxPlatform.getSelectedItem();

				int ifeIdx = CbxInterface.getSelectedIndex();
				curIfeData = ifeData.get(ifeIdx);
				
				webPort = EbxWebPort.getText();

				if(isLinux)		cl_start = "./BAScontrol";
				else			cl_start = "./BAScontrol.exe";
				// Options are joined with spaces into one string. The task splits it on
				// whitespace, so a platform name containing a space would become extra arguments.
				cl_start += " -build=" + platform;
				cl_start += " -bac_ip=" + curIfeData.addr;
				cl_start += " -bac_mask=" + curIfeData.mask;
				cl_start += " -web_port=" + webPort;
				cl_restart = cl_start + " -no_browser";
				
				BtnStart.setText("Emulator Running");
				BtnStart.setForeground(Color.blue);
				
				// Set here on the event thread, before the task starts, so a second click finds
				// the flag set. Kill, Cancel and BASbackup also read taskRunning.
				taskRunning = true;
				CbxPlatform.setEnabled(false);
				CbxInterface.setEnabled(false);
				EbxWebPort.setEnabled(false);

				// A SwingWorker runs only once, so each start needs a new task; both command
				// strings are already set when the task reads them.
				task = new MonitorTask();
				task.execute();
			}
		});

		BtnStart.setBounds(135, 274, 179, 25);
		contentPane.add(BtnStart);
		
		BtnKill = new JButton("Kill Emulator");
		BtnKill.addMouseListener(new MouseAdapter() {
			// mouseClicked() is the typical override for a button
			@Override
			public void mouseClicked(MouseEvent e) {
				File fd = new File("emu-kill");

				// Ignored unless the task runs.
				if(!taskRunning)	return;

				try {
					fd.createNewFile();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				// Ends the JVM at once without waiting for the task.
				System.exit(0);

			}
		});	
		BtnKill.setBounds(135, 311, 180, 25);
		contentPane.add(BtnKill);
		
		BtnCancel = new JButton("Cancel");
		BtnCancel.addMouseListener(new MouseAdapter() {
			// mouseClicked() is the typical override for a button
			@Override
			public void mouseClicked(MouseEvent e) {
				// Exits only when no emulator task was started.
				if(taskRunning)	return;
				System.exit(0);
			}
		});	
		BtnCancel.setBounds(135, 415, 180, 25);
		contentPane.add(BtnCancel);
		
		JButton BtnSedonaBackup = new JButton("BASbackup");
		BtnSedonaBackup.addMouseListener(new MouseAdapter() {
			// mouseClicked() is the typical override for a button
			@Override
			public void mouseClicked(MouseEvent e) {
				if(!taskRunning)	return;
		
				String exeCmd = "java -jar ../BASbackup/BASbackup.jar";
				exeCmd += " ip=" + curIfeData.addr;
				if(webPort.length() != 0)	exeCmd += ":" + webPort;
				try {
					// The backup process runs on its own; it is not waited on, and its output is
					// discarded.
					new ProcessBuilder(exeCmd.split("\\s+")).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
		
		BtnSedonaBackup.setBounds(135, 361, 180, 25);
		contentPane.add(BtnSedonaBackup);
		
		JLabel LblAppName = new JLabel("");
		LblAppName.setToolTipText("About");
		LblAppName.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		LblAppName.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				String msg = "Software Emulator for BAScontrol Series\n";
				msg += "Version " + Revision.revString + "\n";
				msg += "Copyright © Acme Automation 2022";
				JOptionPane.showMessageDialog(null, msg, null, JOptionPane.INFORMATION_MESSAGE);
			}
		});
		
		LblAppName.setBounds(135, 15, 180, 36);
		contentPane.add(LblAppName);
		URL url = this.getClass().getClassLoader().getResource("BASemulator.png");
		ImageIcon icon = new ImageIcon(url);
		Image image = icon.getImage();
		// Scaling uses the label's size, so setBounds above must come first.
		Image newImage = image.getScaledInstance(LblAppName.getWidth(), LblAppName.getHeight(), Image.SCALE_SMOOTH);
		ImageIcon basEmuImg = new ImageIcon(newImage);
		LblAppName.setIcon(basEmuImg);
	}
}
