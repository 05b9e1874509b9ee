package drasalia.csie.ncku.corrector;

import static org.junit.Assert.assertEquals;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the grader window as a user does: CorrectorGUI.main opens it, and every check reads
 * what the window shows.
 */
public class CorrectorGUITest
{
	private static final File JAVAC = new File(System.getProperty("java.home"), "bin/javac");
	private static final Charset BIG5 = Charset.forName("Big5");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private CorrectorGUI gui;

	@After
	public void closeWindow() throws Exception
	{
		if(gui != null)
			SwingUtilities.invokeAndWait(gui::dispose);
	}

	@Test
	public void startOpensTheWindowWithEveryControl() throws Exception
	{
		gui = open();
		assertEquals("Java改作業用程式 v3.4", gui.getTitle());
		List<String> encodings = Files.readAllLines(
				Paths.get(getClass().getResource("/data/encoding.txt").toURI()), StandardCharsets.UTF_8);
		assertEquals(encodings, onEdt(() -> items(gui.comboBox_encoding)));
		assertEquals(16, gui.button_source_action.getIcon().getIconWidth());
		assertEquals(16, gui.button_args.getIcon().getIconWidth());
	}

	@Test
	public void manualEncodingStaysThroughRuns() throws Exception
	{
		// Too short for the detector, which reads it as windows-1252.
		File hw = write("hw/s1/Hi.java", BIG5,
				"public class Hi { public static void main(String[] a) { System.out.println(\"中文\"); } }");
		gui = ready(write("answer.txt", StandardCharsets.UTF_8, "中文"), hw.getParentFile().getParentFile());
		assertEquals("windows-1252", onEdt(() -> gui.comboBox_encoding.getSelectedItem()));

		SwingUtilities.invokeAndWait(() ->
		{
			gui.radioButton_encoding_manual.doClick();
			gui.comboBox_encoding.setSelectedItem("Big5");
		});
		for(int i=0; i<2; i++)
			assertThat(run(), containsString("PASSED"));
		assertEquals("Big5", onEdt(() -> gui.comboBox_encoding.getSelectedItem()));
	}

	/** Starts the program through its main and returns the window it shows. */
	private static CorrectorGUI open() throws Exception
	{
		CorrectorGUI.main(new String[0]);
		return waitFor(() ->
		{
			for(Frame frame : Frame.getFrames())
				if(frame instanceof CorrectorGUI && frame.isShowing())
					return (CorrectorGUI) frame;
			return null;
		});
	}

	/**
	 * Opens the window, picks the javac beside this JVM, types the answer file's path and picks
	 * the homework folder, as a user does before a run.
	 */
	private static CorrectorGUI ready(File answer, File homework) throws Exception
	{
		CorrectorGUI gui = open();
		choose(gui.button_javac, JAVAC);
		SwingUtilities.invokeAndWait(() -> gui.textField_answer.setText(answer.getPath()));
		choose(gui.button_source, homework);
		return gui;
	}

	/** Clicks the button, then picks the files in the chooser that it opens. */
	private static void choose(JButton button, File... files) throws Exception
	{
		SwingUtilities.invokeLater(button::doClick);
		JFileChooser chooser = waitFor(() ->
		{
			for(Window window : Window.getWindows())
				if(window instanceof JDialog && window.isShowing()
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser)
					return (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
			return null;
		});
		SwingUtilities.invokeAndWait(() ->
		{
			if(files.length > 1)
				chooser.setSelectedFiles(files);
			else
				chooser.setSelectedFile(files[0]);
			chooser.approveSelection();
		});
	}

	/** Clicks "編譯並執行" and returns the result pane's text once the run has ended. */
	private String run() throws Exception
	{
		SwingUtilities.invokeAndWait(gui.button_run::doClick);
		return waitFor(() ->
		{
			String text = gui.textPane_result.getDocument().getText(0, gui.textPane_result.getDocument().getLength()).trim();
			boolean busy = text.isEmpty() || text.startsWith("Compiling") || text.startsWith("Executing");
			return (busy || !gui.button_run.isEnabled())? null:text;
		});
	}

	private File write(String path, Charset charset, String... lines) throws Exception
	{
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines), charset);
		return file;
	}

	private static List<String> items(JComboBox<String> comboBox)
	{
		List<String> items = new ArrayList<>();
		for(int i=0; i<comboBox.getItemCount(); i++)
			items.add(comboBox.getItemAt(i));
		return items;
	}

	private static <T> T onEdt(Callable<T> call) throws Exception
	{
		List<T> result = new ArrayList<>();
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result.add(call.call());
			}catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	/** Asks on the event thread until the answer isn't null or false, for at most 30 seconds. */
	private static <T> T waitFor(Callable<T> condition) throws Exception
	{
		for(long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50))
		{
			T value = onEdt(condition);
			if(value != null && !Boolean.FALSE.equals(value))
				return value;
		}
		throw new AssertionError("timed out");
	}
}
