package drasalia.csie.ncku.corrector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Corrector is a class for compiling and running source java code, and correcting the result of program execution. 
 * <br><br>
 * To compile and run a java program, first invoke the constructor to get the Corrector object, 
 * then set the file path of answer via {@link #setAnswerFile(String)}, 
 * and invoke {@link #compile(File)} to compile the program first,
 * then finally invoke {@link #run(File, String[], String[])} to get the result. 
 */
public class Corrector {


	private CorrectorGUI gui;

	static Map<String, String> encodingMap = new LinkedHashMap<>();

	String sourceFileEncoding = "";
	String javac_path = "";
	String answer = "";
	boolean compilationFailed;

	private Thread compileThread;
	private Thread runThread;
	

	static {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(Corrector.class
				.getResourceAsStream("/data/encoding.txt")))) {
			while (br.ready()) {
				String encoding = br.readLine();
				// Keys are lowercased so that lookups ignore case, while values keep the original
				// spelling passed to javac.
				encodingMap.put(encoding.toLowerCase(), encoding);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This constuctor constructs a 'Corrector' object and assigns the corresponding 'CorrectorGUI' object for it. 
	 * @param gui The CorrectorGUI object.
	 * @see CorrectorGUI
	 */
	public Corrector(CorrectorGUI gui) {
		this.gui = gui;
	}
	


	/**
	 * This method compiles the source java file.
	 * <br><br>
	 * The javac path must be specified by user, otherwise the compilation will fail. 
	 * <br>
	 * In addition, the answer file must be specified by user, otherwise the compilation will fail.
	 * 
	 * @param sourceFile The file path of java source file.
	 * @see setAnswerFile
	 */
	void compile(File sourceFile) {

		// Reset here so a failure from an earlier compile doesn't stop the next run.
		compilationFailed = false;
		compileThread = new Thread(new CompileTask(sourceFile));
		compileThread.start();
	}
	
	/**
	 * Invoke this method to run the Java program of the source java file specified <br>
	 * after {@link #compile(File)} finished successfully.
	 * <br><br>
	 * Each argument in the array represents an argument of main method.
	 * <br><br>
	 * The strings of the standard input array are written line by line to a temporary file,
	 * which is passed via file redirection, that is, {@code ProcessBuilder.redirectInput(inputFile)}.
	 * <br>
	 * An empty array, or an empty first string, means there is no standard input.
	 * 
	 * @param sourceFile The file path of java source file.
	 * @param args The array of arguments. <br>See complete description above.
	 * @param stdin The array of standard input. <br>See complete description above.
	 * 
	 * @see setAnswerFile
	 * @see compile
	 */
	void run(File sourceFile, String[] args, String[] stdin) {
		
		runThread = new Thread(new ExecTask(sourceFile, args, stdin));
		runThread.start();
	}
	
	private String exec(File workingDir, String[] command, File stdin) {
		
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(command)
					.redirectErrorStream(true)			// combine std_err stream with std_out stream
					.directory(workingDir);				// sets working directory, which is the directory containing source java file
			if (stdin != null)
				processBuilder.redirectInput(stdin);	// if a file is specified(not null), also redirects standard input stream
			Process process = processBuilder.start();
			// Closes the program's standard input, so a program that reads it with no redirected
			// file gets the end of input instead of waiting for ever.
			process.getOutputStream().close();
			
			// all compile exception messages are passed to STD_Error stream, however we will combine STD_Error with STD_Output
			BufferedReader resultBr = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			
			// Lines are rejoined with "\n", so carriage returns are dropped and non-empty output
			// always ends with a newline.
			while ((line = resultBr.readLine()) != null)
				sb.append(line).append("\n");
			resultBr.close();

			return sb.toString();
			
		} catch (Exception ex) {
			// Returns null when the process can't be started or its output can't be read.
			return null;
		}
	}
	
	String getSourceFileEncoding(File sourceFile) {
		
		// automatically determine the encoding from the content of source file
		String encodingDetected = null;
		UniversalDetector detector = new UniversalDetector(null);
		
		try (FileInputStream fis = new FileInputStream(sourceFile)) {
			byte[] buf = new byte[4096];
			int nread;
			
			// Reading stops early once the detector has reached a decision.
			while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {    
				detector.handleData(buf, 0, nread);    
			}    

			detector.dataEnd();    
			encodingDetected = detector.getDetectedCharset();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			detector.reset();
		}
		
		// compare the encoding detected with the known encodings list
		return  encodingDetected != null && encodingMap.containsKey(encodingDetected.toLowerCase())
				? encodingMap.get(encodingDetected.toLowerCase()) : "UTF-8";
	}


	void setAnswerFile(String fileName) {
		StringBuilder answers = new StringBuilder();
		File answerFile = new File(fileName);
		
		if (answerFile.exists()) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
				while (br.ready())
					answers.append(br.readLine()).append("\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		
		// If the file doesn't exist, answer becomes empty, and compile then refuses to start.
		this.answer = answers.toString();
	}	
	

	class CompileTask implements Runnable {	
		private File sourceFile;

		/**
		 * @param sourceFile The source file object.
		 */
		// delete all class files appeared in the working folder containing the source code
		public CompileTask(File sourceFile) {
			this.sourceFile = sourceFile;
			// Deletes stale class files before compiling, so a run can't pick up classes left from
			// an earlier source.
			for (File f : sourceFile.getParentFile().listFiles())
				if (f.getName().endsWith(".class"))
					f.delete();
		}

		@Override
		public void run() {
			
			try {
				gui.setRunButtonEnabled(false);
				gui.setJTextPaneText(gui.textPane_result, String.format("Compiling %s ...", sourceFile.getName()));

				// The product is zero when either string is empty, so one check covers both a
				// missing javac path and an empty answer.
				if (javac_path.length() * answer.length() == 0) {
					throw new CorrectorException("javac path or answer file is not specified, or the answer file is empty.");
				}

				// With "-d ." the classes are written to the source folder, since that folder is
				// the working directory.
				String output = exec(sourceFile.getAbsoluteFile().getParentFile(),new String[] {javac_path, "-nowarn", "-encoding", sourceFileEncoding,
								"-d", ".", sourceFile.getName()}, null);
				
				// exec returns null when javac can't be started
				if (output == null)
					throw new CorrectorException("Compilation failed.\n\nCannot run " + javac_path);

				// handles compile error
				if (output.length() > 0 && !output.contains("Note: "))
					throw new CorrectorException("Compilation failed.\n\n" + output);

			} catch (CorrectorException ex) {
				compilationFailed = true;
				gui.textArea_output.setText("");
				gui.setJTextPaneText(gui.textPane_result, ex.getMessage());
				return;

			} finally {
				// Runs on both success and failure; class files stay usable for the run and are
				// removed when the JVM exits.
				for (File f : sourceFile.getParentFile().listFiles())
					if (f.getName().endsWith(".class"))
						f.deleteOnExit();
			}
		}
	}
	
	class ExecTask implements Runnable {

		private File sourceFile;
		private String[] args, stdin;
		
		private String testCaseName;
		private int numTestCases, argIndex;

		private List<String> tempTestcaseFiles;
		private StringBuilder outputBuilder, resultBuilder;
		private int correctCount;

		private long execTime;
		
		/**
		 * @param sourceFile The source file object.
		 * @param args The arguments passed to each execution of the program.
		 * @param stdin The lines of standard input passed to each execution of the program.
		 * @see Corrector.run
		 */
		public ExecTask(File sourceFile, String[] args, String[] stdin) {
			// String.split drops trailing empty strings, so blank lines at the end of the answer
			// don't add test cases.
			numTestCases = answer.split("\n").length;
			
			tempTestcaseFiles = new ArrayList<>();
			outputBuilder = new StringBuilder();
			resultBuilder = new StringBuilder();

			correctCount = 0;
			execTime = 0;
			
			this.sourceFile = sourceFile;
			this.args = args;
			this.stdin = stdin;
		}

		@Override
		public void run() {		

			try {					 
				// Blocks until compilation ends, so the compilationFailed flag checked next is the
				// one set by the current compile.
				while (compileThread.isAlive()) {}
				if (compilationFailed) {
					return;
				}
				
				gui.setJTextPaneText(gui.textPane_result, String.format("Executing %s ...", getClassName(sourceFile)));
				int runTimes = 1;

				if (gui.checkBox_checkEachMode.isSelected()) {
					if (gui.textField_args.getText().trim().length() == 0) {
						throw new CorrectorException("args欄位為空");
					} else if ((gui.textField_checkEachMode1.getText().trim().length() + 
								gui.textField_checkEachMode2.getText().trim().length()) == 0) {
						throw new CorrectorException("請填妥逐一執行模式右邊的兩個欄位");
					} else if (Integer.parseInt(gui.textField_checkEachMode1.getText()) <= 0) {
						// Each test case takes at least one line, otherwise splitting the test file never ends.
						throw new CorrectorException("測資行數須大於 0");
					} else {
						// Each test case owns a fixed number of answer lines. For example, 12
						// answer lines with 3 per case gives 4 runs.
						numTestCases = answer.split("\n").length / Integer.parseInt(gui.textField_checkEachMode2.getText());
						argIndex = gui.comboBox_checkEachMode_testFile.getSelectedIndex();
						testCaseName = String.format("%s%s%s", sourceFile.getParent(), File.separator, args[argIndex]);
						runTimes = numTestCases;
						generateTempTestCases();
					}
				}

				// run the java program for n times (depends on test cases)
				// with arguments provided by users (depends on users)
				for (int i = 0; i < runTimes; i++) {
					String[] command = new String[] {"java", "-Dfile.encoding=UTF-8", getClassName(sourceFile)};
					
					Collection<String> collection = new ArrayList<>();
					collection.addAll(Arrays.asList(command));
					collection.addAll(Arrays.asList(getArgs(i))); 
					
					File parentFile = sourceFile.getAbsoluteFile().getParentFile();
					
					// Only the time spent inside exec is added to the total.
					long startTime = System.nanoTime();
					String output = exec(parentFile, collection.toArray(new String[collection.size()]),
							getRedirectInputFile(parentFile.getAbsolutePath(), stdin));
					this.execTime += (System.nanoTime() - startTime);

					checkAnswer(output, i);	
				}
				
				gui.textArea_output.setText(outputBuilder.toString());
				gui.setJTextPaneText(gui.textPane_result, 
						String.format("%s%n>>> Total Passed: <font color=#5F95FF><b>%d/%d</b></font> (%.0f%%) %n"
								+ ">>> Elapsed Time: <b>%.2f</b> seconds",
								resultBuilder.toString(), correctCount, numTestCases, 
								(double)correctCount / numTestCases * 100,
								(double)this.execTime / 1000000000));
				
			} catch (Exception | CorrectorException ex) {
				gui.textArea_output.setText("");
				gui.setJTextPaneText(gui.textPane_result, ex.getMessage());
				
				ex.printStackTrace();
			} finally {
				gui.setRunButtonEnabled(true);
			}
		}
		
		// compare the output with answer, and indicate the result between each line of output
		private void checkAnswer(String output, int testcaseNumber) {
			String[] lines_output = output.split("\n");
			String[] lines_answer = answer.split("\n");
			
			// if running in "Check each mode", only compare the result within current chunk 
			// (chunk is depending on the "Expected answer" and "Test case")
			if (gui.checkBox_checkEachMode.isSelected()) {

				int num = Integer.parseInt(gui.textField_checkEachMode2.getText());
				String[] temp = new String[num];
				for (int i = 0; i < temp.length; i++) 
					temp[i] = lines_answer[testcaseNumber * num + i];

				lines_answer = temp;
				String testcase = String.format("[Test Case #%d]", testcaseNumber+1);
				boolean passed = true;
				
				for (int i = 0; i < lines_answer.length; i++) {
					// Lines are compared after trimming, and a missing output line fails the whole
					// case.
					if (!(i < lines_output.length && lines_output[i].trim().equals(lines_answer[i].trim()))) {
						passed = false;
						break;
					}
				}

				// if failed, paste whole correct answer(not just only one line) to let student notice
				String result;
				if (!passed) {
					StringBuilder resultBuilder = new StringBuilder("<font color=red><b>FAILED</b>\n");
					for (int j = 0; j < lines_answer.length; j++)
						resultBuilder.append(lines_answer[j]).append("\n");
					resultBuilder.append("</font>");
					result = resultBuilder.toString();
				} else {
					result = "<font color=#3AB73E><b>PASSED</b></font>";
					correctCount++;
				}
				
				// In check-each mode, output and result are appended under a label for each case,
				// instead of one combined listing.
				outputBuilder.append(testcase).append("\n").append(output).append("\n");
				this.resultBuilder.append(testcase).append("\n").append(result).append("\n\n");
				return ;
			}

			// in normal mode, compare the output and the answer line by line
			for (int i = 0; i < lines_answer.length; i++) {
				String result;
				// In normal mode correctCount counts lines, so the total reported against
				// numTestCases is a per-line score.
				if (i < lines_output.length && lines_output[i].trim().equals(lines_answer[i].trim())) {
					result = "<font color=#3AB73E><b>PASSED</b></font>\n";
					correctCount++;
				} else {
					// mark the incorrect answer
					result = String.format("<font color=red><b>FAILED</b> --> %s</font>%n", lines_answer[i].trim());
				}

				resultBuilder.append(String.format("Line<b>%2d</b>: %s", i + 1, result));
			}

			outputBuilder.append(output);
		}
	
		/*
		 * writes the standard input lines to a temp file, which is used to redirect
		 * the input stream of the program; returns null if there is no standard input.
		 */
		private File getRedirectInputFile(String filePath, String[] stdin) throws CorrectorException {
			
			// An empty array, or an empty first line, means the program gets no redirected input.
			if (stdin.length == 0 || stdin[0].length() == 0) {
				return null;
			}
			
			File tempFile = new File(filePath + File.separator + ".temp_input_file");
			tempFile.deleteOnExit();

			try (BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile))) {
				for (int i = 0; i < stdin.length; i++) {
					bw.write(stdin[i]);
					// No newline is written after the last line.
					if (i < stdin.length - 1)
						bw.newLine();
				}
			} catch (IOException e) {
				throw new CorrectorException(e);
			}

			return tempFile;
		}
		
		private String getClassName(File sourceFile) {

			String packageName = "";
			
			try (BufferedReader br = new BufferedReader(new FileReader(sourceFile))) {
				while (br.ready()) {
					String line = br.readLine();
				
					if (line.matches("package .+;")) {
						// For example, "package a.b;" becomes the prefix "a.b.". The scan stops at
						// the first import line.
						packageName = line.split("\\s+")[1].replace(";", "") + ".";
					} else if (line.matches("import .+;")) {
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			return packageName + sourceFile.getName().replace(".java", "");	
		}
		
		private String[] getArgs(int testCaseNum) {
			
			if (gui.checkBox_checkEachMode.isSelected()) {
				String[] args = new String[this.args.length];
				
				for (int i = 0; i < args.length; i++) 
					args[i] = (i == argIndex) ? tempTestcaseFiles.get(testCaseNum) : this.args[i];
				
				return args;
			} else {
				return this.args;
			}
		}

		private void generateTempTestCases() throws Exception {
			List<String> lines = new ArrayList<>();
			
			try (BufferedReader br = new BufferedReader(new FileReader(testCaseName))) {
				while (br.ready())
					lines.add(br.readLine());
			}
			
			int num = Integer.parseInt(gui.textField_checkEachMode1.getText());
			// The index i advances in the inner loop, so each temp file gets the next num lines.
			// For example, 10 lines with num 5 gives files with suffixes 0 and 5; with num 4 the last file
			// gets the 2 lines left.
			for (int i = 0; i < lines.size(); ) {

				// create a temp testcase file
				String tempFileName = String.format("%s%d.temp_testcase_file", sourceFile.getAbsolutePath(), i);
				tempTestcaseFiles.add(tempFileName);
				File tempFile = new File(tempFileName);
				tempFile.deleteOnExit();

				// write the lines to the temp file
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile))) {
					for (int j = 0; j < num && i < lines.size(); j++, i++) {
						bw.write(lines.get(i));
						bw.newLine();
					}
				}
			}
		}
	}


}
