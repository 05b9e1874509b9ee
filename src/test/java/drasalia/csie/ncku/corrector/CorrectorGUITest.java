/*
 * Drives the grader window end to end from CorrectorGUI.main: each test writes source, answer and
 * data files under a temporary folder, fills the window's fields and choosers, clicks the run
 * button and checks the result pane, the output areas or the dialogs. Swing work goes through the
 * event thread, and onEdt carries a value back from it. choose and answer find the modal dialog
 * that a click opens and close it. run and waitFor poll the window every 50 ms until it settles,
 * and closeWindow disposes the window after each test so a later open can't find it still showing.
 */
package drasalia.csie.ncku.corrector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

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
	/**
	 * Assumes java.home holds a JDK with bin/javac; tests pick this file as the compiler and
	 * expect the javac field to show exactly its path.
	 */
	private static final File JAVAC = new File(System.getProperty("java.home"), "bin/javac");
	private static final Charset BIG5 = Charset.forName("Big5");
	/**
	 * Prints the single line hi, so an answer file holding hi grades 1/1.
	 */
	private static final String HELLO = "public class Hello { public static void main(String[] a) { System.out.println(\"hi\"); } }";
	// Prints the lines of the file that its first argument names.
	private static final String CAT = "public class Cat { public static void main(String[] a) throws Exception {"
			+ " for(String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(a[0]))) System.out.println(line); } }";

	/**
	 * Gives each test a fresh root for the paths that write creates, so tests never share files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by open in each test and read by closeWindow.
	 */
	private CorrectorGUI gui;

	@After
	public void closeWindow() throws Exception
	{
		// Stays null when a test fails before open returns; invokeAndWait makes dispose finish on
		// the event thread before the next test starts.
		if(gui != null)
			SwingUtilities.invokeAndWait(gui::dispose);
	}

	@Test
	public void startOpensTheWindowWithEveryControl() throws Exception
	{
		gui = open();
		assertEquals("Java改作業用程式 v3.4", gui.getTitle());
		// The encoding box must list exactly the lines of this resource, read as UTF-8, in the
		// same order.
		List<String> encodings = Files.readAllLines(
				Paths.get(getClass().getResource("/data/encoding.txt").toURI()), StandardCharsets.UTF_8);
		assertEquals(encodings, onEdt(() -> items(gui.comboBox_encoding)));
		// Both buttons must carry icons 16 pixels wide.
		assertEquals(16, gui.button_source_action.getIcon().getIconWidth());
		assertEquals(16, gui.button_args.getIcon().getIconWidth());
	}

	@Test
	public void manualEncodingStaysThroughRuns() throws Exception
	{
		// Too short for the detector, which reads it as windows-1252.
		File hw = write("hw/s1/Hi.java", BIG5,
				"public class Hi { public static void main(String[] a) { System.out.println(\"中文\"); } }");
		gui = open();
		ready(write("answer.txt", StandardCharsets.UTF_8, "中文"), hw.getParentFile().getParentFile());
		// Automatic detection has chosen windows-1252 for the short Big5 source.
		assertEquals("windows-1252", onEdt(() -> gui.comboBox_encoding.getSelectedItem()));

		SwingUtilities.invokeAndWait(() ->
		{
			gui.radioButton_encoding_manual.doClick();
			gui.comboBox_encoding.setSelectedItem("Big5");
		});
		// Two runs show that the later run keeps the manual choice, which the check below
		// confirms.
		for(int i=0; i<2; i++)
			assertThat(run(), containsString("PASSED"));
		assertEquals("Big5", onEdt(() -> gui.comboBox_encoding.getSelectedItem()));
	}

	@Test
	public void compilerPickTakesOnlyJavac() throws Exception
	{
		File hello = write("hw/Hello.java", StandardCharsets.UTF_8, HELLO);
		gui = open();
		String javacBefore = onEdt(() -> gui.textField_javac.getText());
		// Picking a Java source as the compiler is refused with a message, and the javac field
		// keeps its earlier text.
		choose(gui.button_javac, hello);
		assertEquals("You can only select javac program", answer(JOptionPane.OK_OPTION));
		assertEquals(javacBefore, onEdt(() -> gui.textField_javac.getText()));

		ready(write("answer.txt", StandardCharsets.UTF_8, "hi"), hello.getParentFile());
		assertEquals(JAVAC.getPath(), onEdt(() -> gui.textField_javac.getText()));
		assertThat(run(), containsString("Total Passed: 1/1"));

		// A file named javac that can't be started is a failed compile, not a run.
		choose(gui.button_javac, write("bin/javac", StandardCharsets.UTF_8, "not a program"));
		assertThat(run(), containsString("Compilation failed."));
	}

	@Test
	public void typedAnswerPathIsWhatTheRunGradesAgainst() throws Exception
	{
		gui = open();
		ready(write("answer.txt", StandardCharsets.UTF_8, "hi"), write("hw/Hello.java", StandardCharsets.UTF_8, HELLO).getParentFile());
		assertThat(run(), containsString("PASSED"));
		// The retyped answer path is read on the next run: the output hi no longer matches, and
		// the failure shows the expected line bye.
		type(gui.textField_answer, write("other.txt", StandardCharsets.UTF_8, "bye").getPath());
		assertThat(run(), containsString("FAILED --> bye"));
		// A missing answer file gives the same single message as an empty one, with no grading.
		type(gui.textField_answer, new File(folder.getRoot(), "missing.txt").getPath());
		assertEquals("javac path or answer file is not specified, or the answer file is empty.", run());
	}

	@Test
	public void homeworkFolderListsEverySourceAndReloads() throws Exception
	{
		File hw = write("hw/s1/Main.java", StandardCharsets.UTF_8, HELLO).getParentFile().getParentFile();
		write("hw/s2/Main.java", StandardCharsets.UTF_8, HELLO);
		write("hw/s3/Other.java", StandardCharsets.UTF_8, HELLO);
		gui = open();
		choose(gui.button_source, hw);
		String s = File.separator;
		// Sorted order puts Other.java before the s1 and s2 entries because O sorts before s; the
		// two Main.java files appear with their folder, Other.java without.
		assertEquals(Arrays.asList("Other.java", "s1"+s+"Main.java", "s2"+s+"Main.java"), onEdt(() -> items(gui.comboBox_source)));

		write("hw/s3/Added.java", StandardCharsets.UTF_8, HELLO);
		// invokeLater, because the click opens a modal dialog and invokeAndWait would block until
		// it closed.
		SwingUtilities.invokeLater(gui.button_source_action::doClick);
		// Picks the reload option by its text, after which a second dialog confirms the reload.
		answer("重新讀取資料夾");
		assertEquals("Folder reloaded successfully.", answer(JOptionPane.OK_OPTION));
		// Added.java now sorts first, ahead of Other.java.
		assertEquals("Added.java", onEdt(() -> gui.comboBox_source.getItemAt(0)));

		choose(gui.button_source, folder.newFolder("empty"));
		assertEquals("No java source file is detected.", answer(JOptionPane.OK_OPTION));
		assertEquals(0, (int) onEdt(() -> gui.comboBox_source.getItemCount()));
	}

	@Test
	public void runGradesEachLineAndShowsCompileErrors() throws Exception
	{
		File hw = write("hw/s1/Calc.java", StandardCharsets.UTF_8,
				"public class Calc { public static void main(String[] a) { java.util.Scanner in = new java.util.Scanner(System.in);",
				"int x = in.nextInt(), y = in.nextInt(); System.out.println(x + y); System.out.println(x * y); System.out.println(a.length); } }")
				.getParentFile().getParentFile();
		write("hw/s2/Broken.java", StandardCharsets.UTF_8, "public class Broken { int x = }");
		gui = open();
		ready(write("answer.txt", StandardCharsets.UTF_8, "7", "13", "2"), hw);
		type(gui.textField_args, "p q");
		type(gui.textField_stdin, "3 4");

		// The list is sorted, so Calc.java comes second.
		SwingUtilities.invokeAndWait(() -> gui.comboBox_source.setSelectedIndex(1));
		String result = run();
		assertThat(result, containsString("Line 1: PASSED"));
		assertThat(result, containsString("Line 2: FAILED --> 13"));
		assertThat(result, containsString("Total Passed: 2/3"));
		// The output area holds the program's output exactly, each line ending in a newline.
		assertEquals("7\n12\n2\n", onEdt(() -> text(gui.textArea_output)));
		assertThat(onEdt(() -> text(gui.textArea_outputLineNum)), containsString("3."));
		// After the failed run, the entry in the source list is wrapped in a font color tag.
		assertThat(onEdt(() -> gui.comboBox_source.getItemAt(1)), containsString("<font color=#F95B5B>"));

		// Broken.java sorts first, and the result includes javac's error text for it.
		SwingUtilities.invokeAndWait(() -> gui.comboBox_source.setSelectedIndex(0));
		result = run();
		assertThat(result, containsString("Compilation failed."));
		assertThat(result, containsString("Broken.java:1: error"));
	}

	@Test
	public void testDataIsNamedInArgsAndCopiedBesideTheSource() throws Exception
	{
		File hw = write("hw/s1/Cat.java", StandardCharsets.UTF_8, CAT).getParentFile().getParentFile();
		File data = write("data/nums.txt", StandardCharsets.UTF_8, "1", "2");
		gui = open();
		ready(write("answer.txt", StandardCharsets.UTF_8, "1", "2"), hw);
		// Choosing a data file puts its name into args, and the run copies it into the source's
		// folder, where Cat can read it.
		choose(gui.button_args, data);
		assertEquals("nums.txt", onEdt(() -> gui.textField_args.getText().trim()));
		assertThat(run(), containsString("Total Passed: 2/2"));
		assertTrue(new File(hw, "s1/nums.txt").exists());
	}

	@Test
	public void checkEachModeGradesEveryCase() throws Exception
	{
		File hw = write("hw/s1/Cat.java", StandardCharsets.UTF_8, CAT).getParentFile().getParentFile();
		gui = open();
		// With both mode fields at 2, the six answer lines grade as three cases of two lines each;
		// case 2 expects 3 and x but Cat prints 3 and 4, so the total is 2/3.
		ready(write("answer.txt", StandardCharsets.UTF_8, "1", "2", "3", "x", "5", "6"), hw);
		SwingUtilities.invokeAndWait(() ->
		{
			gui.checkBox_checkEachMode.doClick();
			gui.textField_checkEachMode1.setText("2");
			gui.textField_checkEachMode2.setText("2");
		});
		// Nothing is in args yet, so the whole result is that single message and no case is
		// graded.
		assertEquals("args欄位為空", run());

		choose(gui.button_args, write("data/cases.txt", StandardCharsets.UTF_8, "1", "2", "3", "4", "5", "6"));
		String result = run();
		assertThat(result, containsString("[Test Case #1]\nPASSED"));
		assertThat(result, containsString("[Test Case #2]\nFAILED\n3\nx"));
		assertThat(result, containsString("Total Passed: 2/3"));
	}

	@Test
	public void autoDetectedBig5SourcePasses() throws Exception
	{
		// The longer Big5 text lets detection choose Big5, unlike the short file in
		// manualEncodingStaysThroughRuns.
		File hw = write("hw/s1/Big.java", BIG5,
				"public class Big { public static void main(String[] a) { System.out.println(\"這是一個成功大學的作業程式\"); } }");
		gui = open();
		ready(write("answer.txt", StandardCharsets.UTF_8, "這是一個成功大學的作業程式"), hw.getParentFile().getParentFile());
		assertEquals("Big5", onEdt(() -> gui.comboBox_encoding.getSelectedItem()));
		assertThat(run(), containsString("Total Passed: 1/1"));
	}

	/** Starts the program through its main and returns the window it shows. */
	private static CorrectorGUI open() throws Exception
	{
		CorrectorGUI.main(new String[0]);
		// Polls the frames instead of relying on main's return, taking the first showing
		// CorrectorGUI.
		return waitFor(() ->
		{
			for(Frame frame : Frame.getFrames())
				if(frame instanceof CorrectorGUI && frame.isShowing())
					return (CorrectorGUI) frame;
			return null;
		});
	}

	/**
	 * Picks the javac beside this JVM, types the answer file's path and picks the homework
	 * folder, as a user does before a run.
	 */
	private void ready(File answer, File homework) throws Exception
	{
		choose(gui.button_javac, JAVAC);
		type(gui.textField_answer, answer.getPath());
		choose(gui.button_source, homework);
	}

	private static void type(JTextField textField, String text) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> textField.setText(text));
	}

	/** Clicks the button, then picks the files in the chooser that it opens. */
	private static void choose(JButton button, File... files) throws Exception
	{
		// invokeLater, because doClick blocks while the modal chooser is open; this thread then
		// finds the chooser and answers it.
		SwingUtilities.invokeLater(button::doClick);
		JFileChooser chooser = dialog(JFileChooser.class);
		SwingUtilities.invokeAndWait(() ->
		{
			// A multi-selection chooser gets all the files, otherwise only the first, so at least
			// one file must be given.
			if(chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(files);
			else
				chooser.setSelectedFile(files[0]);
			// Approving closes the chooser, and the button's code then carries on with the
			// selection.
			chooser.approveSelection();
		});
	}

	/** Waits for the modal dialog that shows a component of this type, which the dialog holds first. */
	private static <T> T dialog(Class<T> type) throws Exception
	{
		return waitFor(() ->
		{
			// A matching dialog holds the wanted component first in its content pane, as the
			// option and file chooser dialogs here do.
			for(Window window : Window.getWindows())
				if(window instanceof JDialog && window.isShowing()
						&& type.isInstance(((JDialog) window).getContentPane().getComponent(0)))
					return type.cast(((JDialog) window).getContentPane().getComponent(0));
			return null;
		});
	}

	/** Answers the message dialog that is open and returns its message. */
	private static String answer(Object value) throws Exception
	{
		JOptionPane pane = dialog(JOptionPane.class);
		// Setting the value closes the option dialog and becomes its answer: OK_OPTION for a plain
		// message, the option's text for a choice.
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		return String.valueOf(pane.getMessage());
	}

	/** Clicks "編譯並執行" and returns the result pane's text once the run has ended. */
	private String run() throws Exception
	{
		SwingUtilities.invokeAndWait(gui.button_run::doClick);
		return waitFor(() ->
		{
			String text = text(gui.textPane_result).trim();
			// The pane is still busy while it is empty or shows the progress text, and the run
			// button must be enabled again before the text counts as the result.
			boolean busy = text.isEmpty() || text.startsWith("Compiling") || text.startsWith("Executing");
			return (busy || !gui.button_run.isEnabled())? null:text;
		});
	}

	private static String text(JTextComponent component) throws Exception
	{
		// Reads the whole document, so styled text in the result pane comes back as plain text.
		return component.getDocument().getText(0, component.getDocument().getLength());
	}

	private File write(String path, Charset charset, String... lines) throws Exception
	{
		File file = new File(folder.getRoot(), path);
		// Creates missing folders; Files.write then ends every line, including the last, with the
		// line separator.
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
		// The list holds the value because the lambda can't assign a local; a thrown exception is
		// wrapped and comes back out of invokeAndWait.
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

	/** Asks on the event thread until the answer isn't null, for at most 30 seconds. */
	private static <T> T waitFor(Callable<T> condition) throws Exception
	{
		// Polls every 50 ms until a 30000 ms deadline, so at most about 600 checks.
		for(long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50))
		{
			T value = onEdt(condition);
			if(value != null)
				return value;
		}
		// Fails the test rather than returning null to its caller.
		throw new AssertionError("timed out");
	}
}
