/*
 * Builds a fixed-layout Swing window for compiling and running Java assignment sources, and hands
 * the user's choices of compiler, answer file, encoding, args and stdin to a shared Corrector. A
 * static initializer first loads per-OS JDK search paths from a bundled resource. The constructor
 * then draws the components, attaches the listeners and picks a default javac from the first JDK
 * bin folder it finds. Choosing a folder walks it recursively for .java files and fills both the
 * source combo box and the parallel sourceFiles array from one sorted map. The run button copies
 * the chosen test files beside the selected source, then calls compile and run on the Corrector.
 */
package drasalia.csie.ncku.corrector;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentListener;

public class CorrectorGUI extends JFrame
{
	JPanel contentPane;
	JPanel panel_javac;
	JPanel panel_answer;
	JPanel panel_source;
	JPanel panel_run;
	JPanel panel_radioButton;
	JPanel panel_encoding;
	JPanel panel_modes;
	JPanel panel_outputFileMode;
	JPanel panel_checkEachMode;
	
	JTextField textField_javac;
	JTextField textField_answer;
	JTextField textField_args;
	JTextField textField_stdin;
	JTextField textField_checkEachMode1;
	JTextField textField_checkEachMode2;
	JTextField textField_outputFileMode;
	
	JButton button_javac;
	JButton button_answer;
	JButton button_source;
	JButton button_run;
	JButton button_source_action;
	JButton button_args;
	
	JComboBox<String> comboBox_source;
	JComboBox<String> comboBox_encoding;
	JComboBox<String> comboBox_checkEachMode_testFile;
	
	JLabel label_args;
	JLabel label_stdin;
	JLabel label_author;
	JLabel label_encoding;
	
	JScrollPane scrollPane_output;
	JScrollPane scrollPane_result;
	JTextArea textArea_output;
	JTextArea textArea_outputLineNum;
	JTextPane textPane_result;
	JRadioButton radioButton_encoding_auto;
	JRadioButton radioButton_encoding_manual;
	/**
	 * Groups the auto and manual encoding radio buttons so that selecting one deselects the other.
	 */
	ButtonGroup buttonGroup_encoding = new ButtonGroup();
	/**
	 * These colors are applied to the run button only while setRunButtonEnabled(false) has it
	 * disabled.
	 */
	Color button_run_backColor = new Color(255, 85, 85);
	Color button_run_foreColor = Color.WHITE;
	
	JCheckBox checkBox_checkEachMode;
	JCheckBox checkBox_outputFileMode;
	
	/**
	 * Maps an OS key ("Windows", "Mac", or "" for lines before any header) to candidate JDK roots
	 * in file order; the static initializer fills it once, before any instance exists.
	 */
	private static Map<String, List<String>> default_jdk_path = new HashMap<>();
	/**
	 * Folder picked through button_source, kept so the reload action can scan it again.
	 */
	private File sourceFileDir;
	/**
	 * Parallel to the comboBox_source items: item i is the file at sourceFiles[i], because both
	 * arrays come from one iteration of the same TreeMap.
	 */
	private File[] sourceFiles;
	/**
	 * Test files picked through button_args; null until then, and the run button copies them into
	 * the selected source's folder.
	 */
	private File[] testCases;
	/**
	 * Built during field initialization, so it exists before the constructor body runs and
	 * receives this frame before any component is drawn.
	 */
	private Corrector corrector = new Corrector(this);
	
	public static void main(String[] args)
	{
		// The look-and-feel is set before any component exists so all of them use it; if the
		// system one fails to load, Swing's default stays.
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}catch (Exception ignored){}
	
		// Creates and shows the frame on the event dispatch thread, where Swing components must be
		// built.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					CorrectorGUI frame = new CorrectorGUI();
					frame.setVisible(true);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public CorrectorGUI()
	{
		// The order is required: the listeners attach to components that drawComponents creates,
		// and setDefaultJavacPath writes into textField_javac, so it must run after drawing.
		drawComponents();
		setActionListeners();
		setDefaultJavacPath();
	}
	
	/**
	 * Runs once when the class loads. A "[Windows]" or "[Mac]" line switches the current key, and
	 * every other line, blank ones included, is appended to that key's list. An IOException only
	 * prints a trace, leaving whatever was read so far.
	 */
	static
	{
		try(BufferedReader reader = new BufferedReader(
			new InputStreamReader(CorrectorGUI.class.getResourceAsStream("/data/jdk_path.txt"))))
		{
			String os = "";
			while(reader.ready())
			{
				String line = reader.readLine();
				if(line.equals("[Windows]"))
					os = "Windows";
				else if(line.equals("[Mac]"))
					os = "Mac";
				else
				{
					List<String> pathList = default_jdk_path.get(os);
					// The list is created the first time a key is seen; the repeated put stores
					// the same list object again.
					pathList = (pathList==null)?(new ArrayList<>()):pathList;
					pathList.add(line);
					default_jdk_path.put(os, pathList);
				}
			}
		}catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	void drawComponents()
	{
		// Every panel uses a null layout with fixed pixel bounds, so the window cannot be resized,
		// and moving a component means editing its bounds by hand.
		setResizable(false);
		setTitle("Java改作業用程式 v3.4");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds( 100, 100, 600, 655 );
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);
		
		panel_javac = new JPanel();
		panel_javac.setBounds(10, 10, 574, 24);
		contentPane.add(panel_javac);
		panel_javac.setLayout(null);
		
		textField_javac = new JTextField();
		textField_javac.setToolTipText("編譯器路徑");
		textField_javac.setEditable(false);
		textField_javac.setBounds(0, 0, 426, 23);
		textField_javac.setColumns(10);
		panel_javac.add(textField_javac);
		
		button_javac = new JButton("選擇編譯器路徑");
		button_javac.setToolTipText("選擇編譯器路徑");
		button_javac.setBackground(Color.WHITE);
		button_javac.setForeground(new Color(30, 144, 255));
		button_javac.setBounds(457, 0, 117, 23);
		button_javac.setFont(new Font("Monospaced", Font.PLAIN, 12));
		panel_javac.add(button_javac);
		
		panel_answer = new JPanel();
		panel_answer.setBounds(10, 46, 574, 24);
		contentPane.add(panel_answer);
		panel_answer.setLayout(null);
		
		textField_answer = new JTextField();
		textField_answer.setToolTipText("解答檔案路徑");
		textField_answer.setBounds(0, 0, 426, 23);
		textField_answer.setColumns(10);
		panel_answer.add(textField_answer);
		
		button_answer = new JButton("選擇解答檔案");
		button_answer.setToolTipText("選擇解答檔案");
		button_answer.setBackground(Color.WHITE);
		button_answer.setForeground(new Color(30, 144, 255));
		button_answer.setBounds(457, 0, 117, 23);
		button_answer.setFont(new Font("Monospaced", Font.PLAIN, 12));
		panel_answer.add(button_answer);
		
		panel_source = new JPanel();
		panel_source.setBounds(10, 79, 574, 59);
		contentPane.add(panel_source);
		panel_source.setLayout(null);
		
		button_source = new JButton("選擇作業資料夾");
		button_source.setToolTipText("選擇作業程式碼與測資的資料夾");
		button_source.setBackground(Color.WHITE);
		button_source.setForeground(new Color(30, 144, 255));
		button_source.setBounds(457, 0, 117, 56);
		button_source.setFont(new Font("Monospaced", Font.PLAIN, 12));
		panel_source.add(button_source);
		
		button_source_action = new JButton("");
		button_source_action.setFocusable(false);
		button_source_action.setToolTipText("點選並選擇一個操作");
		button_source_action.setForeground(Color.WHITE);
		button_source_action.setBackground(UIManager.getColor("Button.highlight"));
		button_source_action.setBounds(429, 0, 24, 24);
		panel_source.add(button_source_action);
		button_source_action.setIcon(new ImageIcon(getClass().getResource("/data/open.png")));
		
		panel_encoding = new JPanel();
		panel_encoding.setBounds(2, 33, 426, 23);
		panel_source.add(panel_encoding);
		panel_encoding.setLayout(null);
		
		label_encoding = new JLabel("編碼: ");
		label_encoding.setBounds(0, 5, 30, 15);
		panel_encoding.add(label_encoding);
		label_encoding.setToolTipText("檔案編碼");
		
		comboBox_encoding = new JComboBox<>();
		comboBox_encoding.setBounds(50, 0, 159, 21);
		panel_encoding.add(comboBox_encoding);
		comboBox_encoding.setToolTipText("檔案編碼清單");
		comboBox_encoding.setFont(new Font("Cambria", Font.PLAIN, 12));
		comboBox_encoding.setEnabled(false);
		comboBox_encoding.setFocusable(false);
		// The encoding choices are the values of Corrector.encodingMap, in that map's iteration
		// order; the combo stays disabled while automatic detection is selected.
		comboBox_encoding.setModel(new DefaultComboBoxModel<>(Corrector.encodingMap.values().toArray(new String[Corrector.encodingMap.size()])));
		
		panel_radioButton = new JPanel();
		panel_radioButton.setBounds(229, 0, 197, 23);
		panel_encoding.add(panel_radioButton);
		panel_radioButton.setLayout(new BoxLayout(panel_radioButton, BoxLayout.X_AXIS));
		
		radioButton_encoding_auto = new JRadioButton("自動偵測        ");
		radioButton_encoding_auto.setToolTipText("自動偵測檔案編碼");
		radioButton_encoding_auto.setFocusable(false);
		panel_radioButton.add(radioButton_encoding_auto);
		// Auto starts selected, which matches the combo box being created disabled above.
		radioButton_encoding_auto.setSelected(true);
		
		radioButton_encoding_manual = new JRadioButton("手動指定");
		radioButton_encoding_manual.setToolTipText("手動指定檔案編碼");
		radioButton_encoding_manual.setFocusable(false);
		panel_radioButton.add(radioButton_encoding_manual);
		
		buttonGroup_encoding.add(radioButton_encoding_auto);
		buttonGroup_encoding.add(radioButton_encoding_manual);
		
		comboBox_source = new JComboBox<>();
		comboBox_source.setBounds(0, 0, 426, 23);
		panel_source.add(comboBox_source);
		comboBox_source.setFocusable(false);
		comboBox_source.setToolTipText("原始碼清單");
		
		panel_run = new JPanel();
		panel_run.setBounds(10, 148, 574, 51);
		contentPane.add(panel_run);
		panel_run.setLayout(null);
		
		button_run = new JButton("編譯並執行");
		button_run.setFocusable(false);
		button_run.setToolTipText("編譯程式碼並執行");
		button_run.setBackground(Color.WHITE);
		button_run.setForeground(Color.RED);
		button_run.setFont(new Font("Monospaced", Font.PLAIN, 12));
		button_run.setBounds(457, 0, 117, 49);
		panel_run.add(button_run);
		
		label_args = new JLabel("args:  ");
		label_args.setToolTipText("程式執行時給的參數");
		label_args.setFont(new Font("Cambria", Font.PLAIN, 12));
		label_args.setBounds(0, 3, 39, 16);
		panel_run.add(label_args);

		textField_args = new JTextField();
		textField_args.setToolTipText("程式執行時給的參數");
		textField_args.setBounds(52, 0, 373, 23);
		panel_run.add(textField_args);
		textField_args.setColumns(10);
		
		label_stdin = new JLabel("stdin:  ");
		label_stdin.setToolTipText("程式執行時的標準輸入");
		label_stdin.setFont(new Font("Cambria", Font.PLAIN, 12));
		label_stdin.setBounds(0, 29, 39, 16);
		panel_run.add(label_stdin);

		textField_stdin = new JTextField();
		textField_stdin.setToolTipText("程式執行時的標準輸入");
		textField_stdin.setColumns(10);
		textField_stdin.setBounds(52, 26, 373, 23);
		panel_run.add(textField_stdin);
		
		button_args = new JButton("");
		button_args.setToolTipText("選擇測資");
		button_args.setFocusable(false);
		button_args.setIcon(new ImageIcon(getClass().getResource("/data/open.png")));
		button_args.setBounds(429, 0, 24, 24);
		panel_run.add(button_args);
		
		scrollPane_output = new JScrollPane();
		scrollPane_output.setBounds(10, 254, 574, 170);
		contentPane.add(scrollPane_output);
		
		textArea_output = new JTextArea();
		textArea_output.setBackground(new Color(255, 255, 240));
		textArea_output.setFont(new Font("Monospaced", Font.PLAIN, 13));
		textArea_output.setEditable(false);
		scrollPane_output.setViewportView(textArea_output);
		
		textArea_outputLineNum = new JTextArea();
		textArea_outputLineNum.setEditable(false);
		textArea_outputLineNum.setForeground(new Color(30, 144, 255));
		textArea_outputLineNum.setBackground(new Color(255, 255, 240));
		// The line numbers sit in the row header, so they scroll vertically with the output but
		// stay in place when it scrolls sideways.
		scrollPane_output.setRowHeaderView(textArea_outputLineNum);
		
		scrollPane_result = new JScrollPane();
		scrollPane_result.setBounds(10, 434, 574, 170);
		contentPane.add(scrollPane_result);
		
		textPane_result = new JTextPane()
		{
			// Tracks the viewport width only while the content fits; when a line is wider, it
			// returns false so the pane keeps its preferred width and the scroll pane scrolls
			// horizontally instead of wrapping.
			public boolean getScrollableTracksViewportWidth()
			{
				if(getUI().getPreferredSize(this).width <= getParent().getSize().width)
					return true;
				else
					return false;
			}
		};
		// HTML content type, because results are written through setJTextPaneText, which wraps the
		// text in an html/pre block.
		textPane_result.setContentType("text/html; charset=UTF-8");
		textPane_result.setBackground(new Color(255, 255, 240));
		textPane_result.setFont(new Font("Monospaced", Font.PLAIN, 13));
		textPane_result.setEditable(false);
		scrollPane_result.setViewportView(textPane_result);
		
		label_author = new JLabel("ψ Sam Rivers");
		label_author.setToolTipText("Author: Sample Lab Sam Rivers");
		label_author.setForeground(SystemColor.textHighlight);
		label_author.setBounds(432, 603, 150, 24);
		contentPane.add(label_author);
		
		label_author.setFont(new Font("Comic Sans MS", Font.PLAIN, 12));
		label_author.setHorizontalAlignment(SwingConstants.RIGHT);
		
		panel_modes = new JPanel();
		panel_modes.setBounds(10, 209, 574, 35);
		contentPane.add(panel_modes);
		panel_modes.setLayout(null);
		
		panel_checkEachMode = new JPanel();
		panel_checkEachMode.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel_checkEachMode.setBounds(0, 3, 257, 28);
		panel_modes.add(panel_checkEachMode);
		panel_checkEachMode.setLayout(null);
		
		checkBox_checkEachMode = new JCheckBox("逐一比對模式");
		checkBox_checkEachMode.setToolTipText("<html>使用此模式的話，會一筆測資一筆測資進行比較，而不會一口氣比對全部的輸出。<br>使用此模式前，需先指定右方的欄位。</html>");
		checkBox_checkEachMode.setBounds(1, 3, 115, 23);
		panel_checkEachMode.add(checkBox_checkEachMode);
		
		textField_checkEachMode1 = new JTextField();
		textField_checkEachMode1.setToolTipText("測資檔案中，多少行為一筆測資");
		textField_checkEachMode1.setEnabled(false);
		textField_checkEachMode1.setBounds(122, 3, 30, 21);
		panel_checkEachMode.add(textField_checkEachMode1);
		textField_checkEachMode1.setColumns(10);
		
		textField_checkEachMode2 = new JTextField();
		textField_checkEachMode2.setToolTipText("每筆測資會產生幾行輸出");
		textField_checkEachMode2.setEnabled(false);
		textField_checkEachMode2.setBounds(162, 3, 30, 21);
		panel_checkEachMode.add(textField_checkEachMode2);
		textField_checkEachMode2.setColumns(10);
		
		comboBox_checkEachMode_testFile = new JComboBox<>();
		// Starts with the single entry "1"; setNumArgsModel replaces it with one entry per args
		// token once check-each mode is on.
		comboBox_checkEachMode_testFile.setModel(new DefaultComboBoxModel<>(new String[] {"1"}));
		comboBox_checkEachMode_testFile.setToolTipText("測資為第幾個args");
		comboBox_checkEachMode_testFile.setEnabled(false);
		comboBox_checkEachMode_testFile.setBounds(202, 3, 48, 21);
		panel_checkEachMode.add(comboBox_checkEachMode_testFile);
		
		panel_outputFileMode = new JPanel();
		panel_outputFileMode.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel_outputFileMode.setBounds(267, 3, 307, 28);
		panel_modes.add(panel_outputFileMode);
		panel_outputFileMode.setLayout(null);
		
		checkBox_outputFileMode = new JCheckBox("比對輸出檔案模式");
		// The output-file mode controls are created disabled, and none of the listeners here
		// enables them.
		checkBox_outputFileMode.setEnabled(false);
		checkBox_outputFileMode.setBounds(1, 3, 140, 23);
		panel_outputFileMode.add(checkBox_outputFileMode);
		
		textField_outputFileMode = new JTextField();
		textField_outputFileMode.setEnabled(false);
		textField_outputFileMode.setEditable(false);
		textField_outputFileMode.setText("尚未開放");
		textField_outputFileMode.setBounds(146, 3, 151, 21);
		panel_outputFileMode.add(textField_outputFileMode);
		textField_outputFileMode.setColumns(10);
	}
	
	void setActionListeners()
	{
		// 行號
		textArea_output.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(javax.swing.event.DocumentEvent e)
			{
				setLineNumbers();
			}
			
			@Override
			public void insertUpdate(javax.swing.event.DocumentEvent e)
			{
				setLineNumbers();
			}
			
			@Override
			public void changedUpdate(javax.swing.event.DocumentEvent e){}
			
			private void setLineNumbers()
			{
				// The limit of -1 keeps trailing empty pieces, so text ending in a newline counts
				// its empty last line: "a\nb\n" gives 3.
				int numLines = textArea_output.getText().split("\n", -1).length;
				StringBuilder lines = new StringBuilder();
				
				for(int i=0; i<numLines; i++)
					lines.append(String.format("%3s%2s", Integer.toString(i+1)+".", (i==numLines-1)?"":"\n"));
				
				textArea_outputLineNum.setText(lines.toString());
			}
		});
		
		// args自動更新
		textField_args.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(javax.swing.event.DocumentEvent e)
			{
				setNumArgsModel();
			}
			
			@Override
			public void insertUpdate(javax.swing.event.DocumentEvent e)
			{
				setNumArgsModel();
			}
			
			@Override
			public void changedUpdate(javax.swing.event.DocumentEvent e){}
		});
		
		// 解答檔案自動更新
		textField_answer.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(javax.swing.event.DocumentEvent e)
			{
				// Each edit, even a single typed character, pushes the full current text to the
				// corrector, so it always holds what the field shows.
				corrector.setAnswerFile(textField_answer.getText());
			}
			
			@Override
			public void insertUpdate(javax.swing.event.DocumentEvent e)
			{
				corrector.setAnswerFile(textField_answer.getText());
			}
			
			@Override
			public void changedUpdate(javax.swing.event.DocumentEvent e){}
		});
		// 執行結果輸出到textPane，會自動捲到底
		textPane_result.getDocument().addDocumentListener(new DocumentListener()
		{

			@Override
			public void removeUpdate(javax.swing.event.DocumentEvent e){}

			@Override
			public void insertUpdate(javax.swing.event.DocumentEvent e)
			{
				// Moving the caret to the end after each insert makes the scroll pane follow newly
				// appended results.
				textPane_result.setCaretPosition(textPane_result.getDocument().getLength());
			}

			@Override
			public void changedUpdate(javax.swing.event.DocumentEvent e){}
			
		});
		
		// 切換原始碼後，要切換編碼 (沒有項目、或手動指定編碼時就立即返回)
		comboBox_source.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(comboBox_source.getItemCount() == 0 || radioButton_encoding_manual.isSelected())
					return;
				
				// Looks up the file at the selected index, relying on sourceFiles staying parallel
				// to the combo items.
				comboBox_encoding.setSelectedItem(corrector.getSourceFileEncoding(sourceFiles[comboBox_source.getSelectedIndex()]));
			}
		});
		
		// 修改comboBox_encoding select的項目後，就把項目同步到sourceFileEncoding
		comboBox_encoding.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Fires on every selection change, whether made by the user or by the
				// auto-detection in other listeners, so corrector.sourceFileEncoding always
				// follows the combo.
				corrector.sourceFileEncoding = (String)comboBox_encoding.getSelectedItem();
			}
		});
		
		// 啟動「逐一比對模式」
		checkBox_checkEachMode.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				textField_checkEachMode1.setEnabled(checkBox_checkEachMode.isSelected());
				textField_checkEachMode2.setEnabled(checkBox_checkEachMode.isSelected());
				comboBox_checkEachMode_testFile.setEnabled(checkBox_checkEachMode.isSelected());
				// Rebuilds the test-file index choices from the current args, because
				// setNumArgsModel does nothing while the box is unchecked.
				setNumArgsModel();
			}
		});
		
		// radio_auto 要讓comboBox_encoding自動改值
		radioButton_encoding_auto.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The combo is locked first, so it is disabled even when no sources have been
				// loaded yet.
				comboBox_encoding.setEnabled(false);
				
				if(comboBox_source.getItemCount() == 0)
					return;
				
				comboBox_encoding.setSelectedItem(corrector.getSourceFileEncoding(sourceFiles[comboBox_source.getSelectedIndex()]));
			}
		});
		
		// radio_manual 就把comboBox_encoding enabled起來
		radioButton_encoding_manual.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				comboBox_encoding.setEnabled(true);
			}
		});
		
		// 選擇編譯器路徑
		button_javac.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Browsing starts in the folder chosen by getJdkBinPath.
				JFileChooser fileChooser = new JFileChooser(new File(getJdkBinPath()));
				if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
					return;

				File javac = fileChooser.getSelectedFile();
				// matches() must cover the whole name, so a file named javac or javac.exe is
				// accepted; any other name keeps the current compiler path and shows a message.
				if(javac.getName().matches("javac.exe|^javac$"))
				{
					String javac_path = javac.getAbsolutePath();
					textField_javac.setText(javac_path);
					corrector.javac_path = javac_path;
				}
				else
					JOptionPane.showMessageDialog(null, "You can only select javac program");
			}
		});
		
		// 選擇解答檔案
		button_answer.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));
				if(fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
					return;
				
				String fileName = fileChooser.getSelectedFile().getAbsolutePath();
				textField_answer.setText(fileName);
				corrector.setAnswerFile(fileName);
			}
		});
		
		
		// 選擇作業資料夾
		button_source.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if(fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
					return;
				
				// Stored before loading, so a later reload scans the same folder; it stays set
				// even if loading fails.
				sourceFileDir = fileChooser.getSelectedFile();

				loadSourceFiles(false);
			}
		});
		
		button_source_action.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// With no sources loaded, no dialog is shown, since both actions need a selected
				// file or a loaded folder.
				if(comboBox_source.getItemCount() == 0)
					return;
				
				String[] options = new String[]{"開啟程式碼", "重新讀取資料夾", "取消"};
				// Returns the index of the chosen option, or -1 when the dialog is closed, which
				// matches neither branch, so nothing happens.
				int selected = JOptionPane.showOptionDialog(null,
	    				"請選擇一個動作", "Source Code", JOptionPane.DEFAULT_OPTION,
	    				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				
				if(selected == 0) // 開啟程式碼
				{
					if(Desktop.isDesktopSupported())
						try
						{
							Desktop.getDesktop().open(sourceFiles[comboBox_source.getSelectedIndex()]);
						}catch (IOException ex)
						{
							setJTextPaneText(textPane_result, ex.getMessage());
						}
					else
						JOptionPane.showMessageDialog(null, "java.awt.Desktop is not supported in your operating system.");
				}
				else if(selected == 1) // 重新讀取資料夾
					loadSourceFiles(true);
			}
		});
		
		// 選擇測資
		button_args.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));
				fileChooser.setMultiSelectionEnabled(true);
				if(fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
					return;
				
				// Replaces any earlier selection; nothing is copied until the run button is
				// pressed.
				testCases = fileChooser.getSelectedFiles();
				
				StringBuilder args = new StringBuilder();
				// Only the names, not the paths, go into args, each followed by a space, so they
				// match the copies that the run button places beside the source file.
				for(File f : testCases)
					args.append(f.getName()).append(" ");

				textField_args.setText(args.toString());
			}
		});
		
		// 編譯執行
		button_run.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The message reaches the user through the dialog in the catch block below.
					if(comboBox_source.getItemCount() == 0)
						throw new Exception("Please select a source code to run");
					
					// Both panes are cleared before compiling, so they show only this run.
					textArea_output.setText("");
					setJTextPaneText(textPane_result, "");

					File sourceFile = sourceFiles[comboBox_source.getSelectedIndex()];
					
					if(testCases != null)
					{
						for(File f : testCases)
						{
							// Each test file is copied into the source file's folder under its own
							// name; a file already there with that name is left as it is and not
							// replaced.
							Path target = Paths.get(sourceFile.getParent(), f.getName());
							if(!Files.exists(target))
								Files.copy(f.toPath(), target);
						}
					}

					corrector.compile(sourceFile);
					// Both fields are split on runs of whitespace, so "a  b" gives {"a","b"}; an
					// empty field gives {""}, and leading whitespace adds an empty first token.
					corrector.run(sourceFile, textField_args.getText().split("\\s+") , textField_stdin.getText().split("\\s+"));
				}catch(Exception ex)
				{
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, ex.getMessage());
				}finally
				{
					// 讓已執行過的原始碼反紅
					if(comboBox_source.getItemCount() > 0)
					{
						// Runs whether compiling and running succeeded or threw, so any file that
						// was attempted gets marked.
						int index = comboBox_source.getSelectedIndex();
						String fileName = (String) comboBox_source.getSelectedItem();
						// A colored copy is inserted before the selected item and the old item,
						// now at index+1, is removed. DefaultComboBoxModel moves the selection off
						// a removed selected item to the entry before it, which is the new copy,
						// so the same position stays selected.
						comboBox_source.insertItemAt("<html><font color=#F95B5B>"+fileName+"</font></html>", index);
						comboBox_source.removeItemAt(index+1);
					}
				}
			}
		});
	}
	
	/**
	 * Rescans sourceFileDir and rebuilds the source list, returning true on success. Any failure
	 * clears the combo box and returns false. A null folder throws an exception without a message,
	 * so that case fails without a dialog. On failure, sourceFiles keeps its previous contents.
	 */
	boolean loadSourceFiles(boolean isReloadMode)
	{
		try
		{
			if(sourceFileDir == null)
				throw new Exception();
			
			if(!sourceFileDir.exists())
				throw new Exception("The selected folder is not exist.");
			
			Map<String, File> sourceFileNameMap = new TreeMap<>();
			// The TreeMap sorts its keys, so the combo box lists files by key; the empty list
			// collects duplicated names across the whole recursion.
			addJavaFileToList(sourceFileDir, sourceFileNameMap, new ArrayList<>());
			
			if(sourceFileNameMap.size() == 0)
				throw new Exception("No java source file is detected.");
			
			sourceFiles = sourceFileNameMap.values().toArray(new File[sourceFileNameMap.size()]);
			String[] comboBoxItems = sourceFileNameMap.keySet().toArray(new String[sourceFileNameMap.size()]);
			comboBox_source.setModel(new DefaultComboBoxModel<>(comboBoxItems));
			// Sets the encoding from the first file without consulting the radio buttons, so this
			// also happens in manual mode.
			comboBox_encoding.setSelectedItem(corrector.getSourceFileEncoding(sourceFiles[0]));

			if(isReloadMode)
				JOptionPane.showMessageDialog(null, "Folder reloaded successfully.");
			
			return true;
		}catch(Exception e)
		{
			String message = e.getMessage();
			if(message != null)
				JOptionPane.showMessageDialog(null, message);
			
			comboBox_source.removeAllItems();
			return false;
		}
	}
	
	/**
	 * 把檔案丟到List中，如果檔名、相對路徑相同，都保留
	 * @param directory
	 * @param fileNameMap
	 * @param sameFileNameList : 要作為key值的檔名，如果有相同，都要依自己的相對路徑為特徵。
	 */
	void addJavaFileToList(File directory, Map<String, File> fileNameMap, List<String> sameFileNameList)
	{
		// Walks depth-first; the order inside each folder is whatever listFiles returns, and that
		// order decides which file is seen first.
		for(File file : directory.listFiles())
		{
			if(file.isDirectory())
				addJavaFileToList(file, fileNameMap, sameFileNameList);
			else if(file.getName().endsWith(".java"))
			{
				String fileName = file.getName();
				
				// Once a name is known to be duplicated, every later file with that name is keyed
				// as folder/name.
				if(sameFileNameList.contains(fileName))
					fileNameMap.put(getSameFileNameFormat(file), file);
				else if(fileNameMap.containsKey(fileName))
				{
					// On the second occurrence of a name, both the new file and the one stored
					// under the bare name are re-keyed as folder/name, the bare key is removed and
					// the name is recorded. For example, a/Main.java then b/Main.java gives the
					// keys a/Main.java and b/Main.java, using the platform separator.
					fileNameMap.put(getSameFileNameFormat(file), file);
					File previousFile = fileNameMap.get(fileName);
					fileNameMap.put(getSameFileNameFormat(previousFile), previousFile);
					fileNameMap.remove(fileName);
					sameFileNameList.add(fileName);
				}
				else
					fileNameMap.put(fileName, file);
			}
		}
	}
	
	String getSameFileNameFormat(File file)
	{
		// split takes a regex and a lone backslash is not a valid pattern, so on Windows the
		// separator is doubled to match a literal backslash.
		String separator = (File.separator.equals("\\"))? "\\\\":File.separator;
		String[] dirs = file.getParent().split(separator);
		// Keeps only the immediate parent folder's name: a parent of /home/u/hw1 gives
		// "hw1/Main.java". If the parent path splits into a single piece, the bare file name is
		// returned.
		return (dirs.length > 1)?(dirs[dirs.length-1]+File.separator+file.getName()):file.getName();
	}
	
	/**
	 * Chooses the starting folder for finding javac. On Windows it is the bin folder of the first
	 * child whose name contains "jdk" under the first existing configured root. On Mac it is the
	 * first existing configured path itself. In all other cases, or when nothing matches, it is
	 * the parent of java.home. A key missing from the map makes the for-each throw
	 * NullPointerException.
	 */
	String getJdkBinPath()
	{
		String os = System.getProperty("os.name");

		if(os.contains("Windows"))
		{
			for(String jdk_path : default_jdk_path.get("Windows"))
			{
				// With several JDK folders under one root, the winner is the first in listFiles
				// order.
				File path = new File(jdk_path);
				if(!path.exists())
					continue;
	
				for(File dir : path.listFiles())
					if(dir.getName().contains("jdk"))
						return String.format("%s%s%s%sbin",
								path.getAbsolutePath(), File.separator, dir.getName(), File.separator);
			}
		}
		else if(os.contains("Mac"))
		{
			for(String jdk_path : default_jdk_path.get("Mac"))
			{
				File path = new File(jdk_path);
				if(!path.exists())
					continue;
				
				return path.getAbsolutePath();
			}
		}

		// java.home points at the running Java installation, so this fallback is that
		// installation's parent folder.
		return new File(System.getProperty("java.home")).getParent();
	}
	
	void setDefaultJavacPath()
	{
		try
		{
			// Takes the first file named javac or javac.exe; if none is found, the field and
			// corrector.javac_path stay unset. listFiles returns null for a path that is not a
			// directory, which also lands in the catch.
			for(File file: new File(getJdkBinPath()).listFiles())
				if(file.getName().matches("javac.exe|^javac$"))
				{
					textField_javac.setText(file.getAbsolutePath());
					corrector.javac_path = file.getAbsolutePath();
					break;
				}
		}catch(NullPointerException e)
		{
			// default_jdk_path 傳回為null
			e.printStackTrace();
		}
	}
	
	void setRunButtonEnabled(boolean enabled)
	{
		// Enabled gives the look-and-feel background with red text; disabled gives the red
		// background and white text from the fields. setOpaque(true) lets the background show even
		// with content-area filling turned off.
		Color backColor = enabled? UIManager.getColor("Button.background"):button_run_backColor;
		Color foreColor = enabled? Color.RED:button_run_foreColor;
		button_run.setEnabled(enabled);
		button_run.setContentAreaFilled(enabled);
		button_run.setOpaque(true);
		button_run.setBackground(backColor);
		button_run.setForeground(foreColor);
	}

	void setJTextPaneText(JTextPane textPane, String text)
	{
		// The pre element keeps spaces and line breaks as written, and the font face is forced for
		// every message.
		textPane.setText("<html><pre><font face=\"Courier New\">"+text+"</font></pre></html>");
	}
	
	void setNumArgsModel()
	{
		if(!checkBox_checkEachMode.isSelected())
			return;
		
		// Counts whitespace-separated tokens: "a.txt b.txt " gives 2, so the choices are "1" and
		// "2"; an empty field gives 1, and leading whitespace adds an empty first token.
		int numArgs = textField_args.getText().split("\\s+").length;
		String[] model = new String[numArgs];
		
		for(int i=0; i<model.length; i++)
			model[i] = String.valueOf(i+1);
		
		comboBox_checkEachMode_testFile.setModel(new DefaultComboBoxModel<>(model));
	}
}
