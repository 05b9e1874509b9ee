package drasalia.csie.ncku.corrector;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the grader window as a user does: CorrectorGUI.main opens it, and every check reads
 * what the window shows.
 */
public class CorrectorGUITest
{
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
