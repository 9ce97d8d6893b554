/*
 * Sorts the records of a delimited or fixed-width text file by one or more configured columns and
 * writes them to an output file, as a workflow plugin. execute reads COLUMN1, COLUMN2 and so on
 * into four parallel arrays, loads the input file into SortRecord objects with
 * getRecordsFromString, and hands them to executeSort, which runs one sort pass per column. Each
 * later pass only reorders records inside runs that share the key built from earlier columns, so
 * earlier columns keep priority. Sorter compares the currently parsed field as text, integer,
 * float or date. Most failures while reading, splitting, sorting or writing go through
 * handleException, which moves the input file aside with an .ERR suffix and throws; verifyPlugin
 * checks DATE patterns before a workflow runs.
 */
package com.plugin;

import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.Field;
import com.oidev.bridgegate.localization.EncodeableMessage;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.bridgegate.warnings.Warning;
import com.oidev.bridgegate.warnings.WarningFactory;
import com.oidev.util.FileUtil;
import com.oidev.util.log.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;

/**
 * Per-run configuration lives in instance fields that execute overwrites on every call and that
 * the helper methods read, so those helpers depend on execute having set them first.
 */
public class SortPlugin extends PluginBase {
	private static final long serialVersionUID = 1L;
	
	/**
	 * handleException builds its .ERR path from inFilePath, so it needs execute to have stored the
	 * path before it runs.
	 */
	String inFilePath;
	String outFilePath;
	/**
	 * Holds the raw token until execute maps CRLF and LF to their characters; getRecordsFromString
	 * may later switch it to a bare LF, and the writer appends the final value, so output then
	 * ends records with LF.
	 */
	String recordDelim;
	/**
	 * Only the token TAB is mapped to a character; any other value is used literally. A null or
	 * empty value makes SortRecord.parse read each column as a start-end position range.
	 */
	String fieldDelim;
	/**
	 * True unless the argument is exactly FALSE, so a missing DELETE_IN_FILE deletes the input
	 * after a successful write.
	 */
	boolean deleteInFile = true;
	/**
	 * Set only when REMOVE_DUPLICATES is exactly TRUE; the comparison is case-sensitive.
	 */
	boolean removeDuplicates = false;
	/**
	 * Parallel arrays indexed by sort priority, filled in one loop in execute so they always have
	 * equal length; index 0 is the primary sort column.
	 */
	String[] columns;
	String[] columnOrderBys;
	String[] columnType;
	String[] columnPattern;
	
	DecimalFormat formatter = new DecimalFormat("0000000000");
	
	transient BridgeGateController bc = BridgeGateController.getInstance();

	public String getPluginDescription() {
		String description = LocalizedText.getLocalizedString("PLUGIN_DESCRIPTION_SORT_DATA");
		return description;
	}

	/**
	 * Manual run with fixed arguments: sorts by the third field as a date, then the fourth as
	 * text, keeps the input file, logs the elapsed seconds and ends the JVM with System.exit.
	 */
	public static void main(String[] args) {
		Calendar start = Calendar.getInstance();
		
		HashMap myArgs = new HashMap();
		myArgs.put("IN_FILE_PATH", "C:\\testdata.txt");
		myArgs.put("OUT_FILE_PATH", "C:\\testdata_sorted.txt");
		myArgs.put("RECORD_DELIMITER", "CRLF");
		myArgs.put("FIELD_DELIMITER", ",");
		myArgs.put("COLUMN1", "3");
		myArgs.put("COLUMN1_FIELD_TYPE", "DATE");
		myArgs.put("COLUMN1_PATTERN", "MM/dd/yyyy");
		myArgs.put("COLUMN1_ORDER_BY", "ASC");
		myArgs.put("COLUMN2", "4");
		myArgs.put("COLUMN2_FIELD_TYPE", "ALPHA");
		myArgs.put("COLUMN2_ORDER_BY", "ASC");
		myArgs.put("DELETE_IN_FILE", "FALSE");
		myArgs.put("REMOVE_DUPLICATES", "FALSE");
		
		try {
			SortPlugin plugin = new SortPlugin();
			plugin.execute(myArgs);
		} catch (BridgeGateException e) {
			if (Log.isGreaterOrEqual(SortPlugin.class, Level.DEBUG)) {
				e.printStackTrace();
			}
		}
		Calendar end = Calendar.getInstance();
		long ms = end.getTimeInMillis() - start.getTimeInMillis();
		Log.debug(SortPlugin.class, "Sort took " + ms / 1000.0 + " seconds to complete");
		System.exit(0);
	}
	
	/**
	 * Reads the configuration, then runs four guarded stages in order: read, split into records,
	 * sort, write. The returned map is never filled. A missing input file, and a write failure
	 * when the input is a directory or unreadable, end with a message and that empty map; other
	 * stage failures call handleException, which always throws.
	 */
	public HashMap execute(HashMap args) throws BridgeGateException
	{
		HashMap retVal = new HashMap();
		try {

			Log.debug(this.getClass(), "<SortPlugin> Executing Plugin Logic");
			
			inFilePath = (String)args.get("IN_FILE_PATH");
			inFilePath = inFilePath != null ? FileUtil.makePathConsistant(inFilePath) : inFilePath;
			outFilePath = (String)args.get("OUT_FILE_PATH");
			outFilePath = outFilePath != null ? FileUtil.makePathConsistant(outFilePath) : outFilePath;
			recordDelim = (String)args.get("RECORD_DELIMITER");
			fieldDelim = (String)args.get("FIELD_DELIMITER");
			deleteInFile = !"FALSE".equals(args.get("DELETE_IN_FILE"));
			removeDuplicates = ("TRUE".equals(args.get("REMOVE_DUPLICATES")));
			
			ArrayList columnList = new ArrayList();
			ArrayList orderList = new ArrayList();
			ArrayList typeList = new ArrayList();
			ArrayList patternList = new ArrayList();
									
			// Column slots are read from 1 upward with no upper limit, so COLUMN4 and later are
			// honoured even though getInboundArgumentNames offers three.
			int idx = 1;
			
			//loop through, get column values like COLUMN1, COLUMN2
			while (true) {
				String column = (String)args.get("COLUMN" + idx);
				String order = (String)args.get("COLUMN" + idx + "_ORDER_BY");
				String type = (String)args.get("COLUMN" + idx + "_FIELD_TYPE");
				String pattern = (String)args.get("COLUMN" + idx + "_PATTERN");
				
				//stop at the first column that is not configured
				if (column == null || column.trim().length() <= 0) {
					// A gap ends the scan: with COLUMN1 and COLUMN3 set but COLUMN2 blank, only
					// COLUMN1 is used. With no COLUMN1 the arrays are empty and the records are
					// written back in file order, minus empty ones.
					break;
				}
				columnList.add(column);
				
				//if type is configured
				if (type != null && type.trim().length() > 0) {					
					// Type text is kept as given; Sorter matches INTEGER, FLOAT and DATE exactly,
					// so any other spelling, lower case included, sorts as ALPHA.
					typeList.add(type);
				} 
				else {
					//else if type is not configured, default to ALPHA
					typeList.add("ALPHA");
				}	
				
				//if pattern is configured
				if (pattern != null && pattern.trim().length() > 0) {
					patternList.add(pattern);
					//if type is date and pattern is configured, verify it
					if ("DATE".equals(type)) {
						// An invalid pattern only adds a status message here and does not stop the
						// run.
						try {
							//validate the pattern with Simple Date Format
							new SimpleDateFormat(pattern);
						} catch (Exception e) {
							appendStatusMessage("SortPlugin ** Invalid Date Pattern " + pattern + " The column will not be used in the sorting.");
						}
					}
				} 
				else { //pattern is not configured
					// The placeholder keeps the four arrays aligned; Sorter reads the pattern only
					// for DATE columns.
					patternList.add("No Pattern specified");
					
					//if field type is DATE and pattern is not there -- throw an exception
					if ("DATE".equals(type)) {
						//create warning
						EncodeableMessage encMsg = new EncodeableMessage("WRN_PLUGIN_ARG_FIELDTYPE_DATE_PATTERN_MISSING");
						// The message gets five arguments: the plugin name, preferring the
						// workflow item name and falling back to a localized prefix plus the
						// class, then the type and pattern argument names in the order
						// verifyPattern uses for its blank-pattern warning.
						encMsg.addArgument(getWfItemName() != null && ! getWfItemName().trim().isEmpty() ? getWfItemName() : LocalizedText.getLocalizedString("PLUGIN_") + this.getClass()); // <plugin name>
						encMsg.addArgument("COLUMN" + idx + "_FIELD_TYPE");
						encMsg.addArgument("COLUMN" + idx + "_PATTERN");
						encMsg.addArgument("COLUMN" + idx + "_PATTERN");
						encMsg.addArgument("COLUMN" + idx + "_FIELD_TYPE");

						appendStatusMessage(LocalizedText.encodeMessage(encMsg));
						// Caught by the outer catch, which logs and rethrows it, so in this case
						// the input file is not renamed to .ERR.
						throw new BridgeGateException("SortPlugin contains a Column to sort using DATE field type, but no Pattern was found.  Please set the Pattern on your SortPlugin.");
					}
				}
				
				//if order is configured
				if (order != null && order.trim().length() > 0) {						
					// Sorter treats DESC in any letter case as descending and every other value as
					// ascending.
					orderList.add(order);
				} 
				else {
					//else if order is not configured, default to ASC
					orderList.add("ASC");
				}
				
				idx++;
			}
			
			columns = (String[])columnList.toArray(new String[0]);
			columnOrderBys = (String[])orderList.toArray(new String[0]);
			columnType = (String[])typeList.toArray(new String[0]);
			columnPattern = (String[])patternList.toArray(new String[0]);
			
			// These lines are written before CRLF, LF and TAB are turned into characters, so they
			// show the configured tokens.
			appendStatusMessage("SortPlugin IN_FILE_PATH: " + inFilePath);
			appendStatusMessage("SortPlugin OUT_FILE_PATH: " + outFilePath);
			appendStatusMessage("SortPlugin RECORD_DELIMITER: " + recordDelim);
			appendStatusMessage("SortPlugin FIELD_DELIMITER: " + fieldDelim);
			if (columns != null) {
				for (int i = 0; i < columns.length; i++) {
					appendStatusMessage("SortPlugin COLUMN" + (i+1) + ": " + columns[i]);
					appendStatusMessage("SortPlugin COLUMN" + (i+1) + "_ORDER_BY: " + columnOrderBys[i]);
					appendStatusMessage("SortPlugin COLUMN" + (i+1) + "_FIELD_TYPE: " + columnType[i]);
					appendStatusMessage("SortPlugin COLUMN" + (i+1) + "_PATTERN: " + columnPattern[i]);
				}
			}
			// Only the exact tokens CRLF, LF and TAB are translated; anything else, such as a
			// comma, is used as the delimiter text itself.
			if ("CRLF".equals(recordDelim)) {
				recordDelim = "\r\n";
			}
			if ("LF".equals(recordDelim)){
				recordDelim = "\n";
			}
			if ("TAB".equals(fieldDelim)) {
				fieldDelim = "\t";
			}
			
			//get bytes from file
			ArrayList originalRecords = null;
			String fileContent = "";
			try {
				// The whole file is held in one String, so memory grows with file size.
				fileContent = getStringFromFile(new File(inFilePath));
				Log.debug(getWfKey(), this.getClass(), "<SortPlugin> got bytes from input file");
			}
			catch (FileNotFoundException fnfe) {
				Log.debug(getWfKey(),this.getClass(), "<SortPlugin> Unable to read bytes from file: " + inFilePath);
				// A missing input ends the run with a status message, no output, no .ERR rename
				// and no exception; FileInputStream also raises this exception for a directory or
				// a file it cannot open.
				appendStatusMessage("No File was found with the name: " + inFilePath);
				return retVal;
			}
			catch (Exception e) {
				Log.debug(getWfKey(),this.getClass(), "<SortPlugin> Unable to read bytes from file: " + inFilePath);
				if (Log.isGreaterOrEqual(this.getClass(), Level.DEBUG)) {
					e.printStackTrace();
				}
				appendErrorMessage("Exception while accessing file. " + e.getMessage());
				handleException(e, "");
				return retVal;
			}

			//build records
			try {
				// A null RECORD_DELIMITER makes String.indexOf throw inside getRecordsFromString,
				// which lands in this catch and the .ERR path.
				originalRecords = getRecordsFromString(fileContent);
				Log.debug(getWfKey(), this.getClass(), "<SortPlugin> created records from bytes");
			}
			catch (Exception e) {
				Log.debug(getWfKey(),this.getClass(), "<SortPlugin> Unable to create records from bytes: " + inFilePath);
				if (Log.isGreaterOrEqual(this.getClass(), Level.DEBUG)) {
					e.printStackTrace();
				}
				appendErrorMessage("Exception while accessing file. " + e.getMessage());
				handleException(e, "");
				return retVal;
			}
			
			//declare completedRecords
			ArrayList<SortRecord> completedRecords = new ArrayList<SortRecord>();
			
			try {
				//execute Sort
				completedRecords = executeSort((ArrayList)originalRecords.clone());
				Log.debug(getWfKey(),this.getClass(), "<SortPlugin> sort completed");       				

				if (removeDuplicates) {
					if (completedRecords != null && !completedRecords.isEmpty()) { 
						// Records count as duplicates when their accumulated keys match, meaning
						// every sort column has the same text even if other fields differ; sorting
						// by column 2 alone, a,x,1 and b,x,2 both have key x, and the second is
						// dropped. The stream is sequential, so the first record in sorted order
						// wins.
						List<SortRecord> distinctRecords = completedRecords.stream()
						    	.filter(distinctByKey(sortRec -> sortRec.key))
						    	.collect(Collectors.toList());
						completedRecords = (ArrayList<SortRecord>)distinctRecords;
					}
				}
			}
			catch (NumberFormatException ne) {
				//error processing plug-in
				Log.debug(this.getClass(),"<SortPlugin> Exception during executeSort(): " + ne.getMessage());
				if (Log.isGreaterOrEqual(this.getClass(), Level.DEBUG)) {
					ne.printStackTrace();
				}
				// INTEGER and FLOAT columns reach here when Integer.parseInt or Double.parseDouble
				// rejects a field, such as a header row or an integer padded with spaces.
				appendErrorMessage("Exception while sorting file. Number Format Exception " + ne.getMessage() + " Verify all source data matches inbound pattern.");
				handleException(ne, "");
				return retVal;
			}
			catch (Exception e) {
				//error processing plug-in
				Log.debug(this.getClass(),"<SortPlugin> Exception during executeSort(): " + e.getMessage());
				if (Log.isGreaterOrEqual(this.getClass(), Level.DEBUG)) {
					e.printStackTrace();
				}
				appendErrorMessage("Exception while sorting file. " + e.getMessage());
				handleException(e, "");
				return retVal;
			}
			
			try {
				//write to file
				if  (outFilePath == null || outFilePath.trim().length() == 0) {
					// The blank output path is checked only after sorting; the exception thrown
					// here is caught by this block's own catch, so handleException still renames
					// the input.
					appendStatusMessage(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_PLUGIN_OUT_VALUE"));
					throw new BridgeGateException (LocalizedText.encodeKey("NO_LOCATION_SET_FOR_PLUGIN_OUT_VALUE"));
				}

				//create dirs if needed
				File outFile = new File(outFilePath);
				outFile.getParentFile().mkdirs();
				
				// FileWriter replaces any existing output file and uses the platform default
				// charset; try-with-resources closes it even when a write fails.
				try (BufferedWriter out = new BufferedWriter(new FileWriter(outFilePath))) {
					SortRecord record = null;
					for (int i = 0; i < completedRecords.size(); i++) {
						record = completedRecords.get(i);
							// Empty records, such as the one after a trailing record delimiter,
							// are dropped, and every kept record, the last included, is followed
							// by the record delimiter.
							if (record.recordData.length() > 0) {
								out.write(record.recordData + this.recordDelim);
							}
					}				
					
					out.flush();
				}
				
				Log.debug(getWfKey(), this.getClass(), "<SortPlugin> records written to output file");
			}
			catch (Exception e) {
				Log.debug(getWfKey(),this.getClass(), "<SortPlugin> Exception writing to output file: " + e.getMessage());
				if (Log.isGreaterOrEqual(this.getClass(), Level.DEBUG)) {
					e.printStackTrace();
				}
				appendErrorMessage("Exception while writing file. " + e.getMessage());
				File inFile = new File(inFilePath);
				// The input is renamed and the exception thrown only when the input path is not a
				// directory and is readable; otherwise the run ends with just the error message.
				if (!inFile.isDirectory()) {
					if (inFile.canRead()) {
						handleException(e, "");
					}
				} 
				return retVal;
			}

			// Reached only after a successful write; a failed delete is just logged.
			if (deleteInFile && inFilePath != null) {
				File file = new File(inFilePath);
				boolean deleted = file.delete();
				Log.debug(getWfKey(),this.getClass(),"Deleted inFilePath ["+file.getAbsolutePath()+"] ? "+deleted);				
			}
		}
		catch (Exception e) {
			Log.error(getWfKey(),this.getClass(),"Exception executing sort plugin: " + e.getMessage());
			if (Log.isGreaterOrEqual(this.getClass(), Level.DEBUG)) {
				e.printStackTrace();
			}
			// Rethrows the original exception, so callers see the BridgeGateException from
			// handleException or the DATE pattern check, and unchecked exceptions pass through
			// unchanged.
			throw e;
		}
		
		return retVal;
		
	} // end of execute
	
	/**
	 * Utility function to return true/false based on extract value
	 * Returns true on the first occurrence of key to pass something like distinctByKey(Person::getName)
	 * @param keyExtractor Function key information
	 * @return Returns true on the first occurrence of a unique extracted value to pass something like distinctByKey(Person::getName)
	 */
	private static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
	    // Each call builds a fresh map captured by the returned predicate, so the predicate is
	    // stateful and serves one stream pass; putIfAbsent returns null only the first time a key
	    // is seen. ConcurrentHashMap rejects null keys, and SortRecord keys start as empty text,
	    // never null.
	    Map<Object, Boolean> map = new ConcurrentHashMap<>();
	    return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}	
	
	/**
	 * One pass for one column. Groups come from groupLikeRecords before this column is parsed, so
	 * they reflect earlier columns only. Collections.sort is stable, so records that tie on this
	 * column keep their order from the previous pass.
	 */
	private ArrayList sort(ArrayList records, String column, String columnOrderBy, String colType, String colPattern) throws Exception {
		ArrayList retVal = new ArrayList();
		
		//records are sorted within groups sharing the key built by the previous columns,
		//so the order from earlier columns is kept
		
		ArrayList listOfGroupsListsFromLastColumnSort = groupLikeRecords(records);
		ArrayList list;
		SortRecord record;
		
		for (int j = 0; j < listOfGroupsListsFromLastColumnSort.size(); j++) {
			list = (ArrayList)listOfGroupsListsFromLastColumnSort.get(j);
			
			//loop through and perform parsing on a particular column			
			for (int k = 0; k < list.size(); k++) {
				record = (SortRecord)list.get(k);
				// parse clears fieldList but never key, so after column n each key is the
				// concatenation of the chunks of columns 1 to n.
				record.parse(column);
			}
			
			//perform sort on the column specified
			Collections.sort(list, new Sorter(columnOrderBy, colType, colPattern));
						
			retVal.addAll(list);						
		}
		
		return retVal;
	}
	
	/**
	 * With no columns configured the list comes back unchanged. Example, columns 1 then 2 on b,2 /
	 * a,9 / a,1: pass one gives a,9 / a,1 / b,2 with keys a, and b,; pass two sorts only inside
	 * the a, group, giving a,1 / a,9 / b,2.
	 */
	public ArrayList executeSort(ArrayList records) throws Exception {
		String column;
		String columnOrderBy;
		String colType;
		String colPattern;
		
		//loop through each column, one sort per column
		for (int i = 0; i<columns.length; i++) {
			column = columns[i];			
			columnOrderBy = columnOrderBys[i];
			colType = columnType[i];
			colPattern = columnPattern[i];
			
			records = sort(records, column, columnOrderBy, colType, colPattern);
		}
		
		return records;
	}

	
	//groups consecutive records that share the same key, e.g.
	// 123company1
	// 123company2
	// 124company3
	private ArrayList groupLikeRecords(ArrayList records) {
		ArrayList retVal = new ArrayList();
		// lastKey starts empty, so a leading record with an empty key joins the first group
		// without closing an empty one.
		String lastKey = "";
		ArrayList currentList = new ArrayList();
		ArrayList lastList;
		SortRecord record;
		
		for (int i = 0; i < records.size(); i++) {
			record = (SortRecord)records.get(i);
			// Before the first pass no record is parsed, so the whole list comes back as the
			// single element of one group. Only the first record is checked because each pass
			// parses every record; an empty line gets three entries when parsed, so it is not
			// mistaken for unparsed.
			if (record.fieldList.size() == 0) {
				//records not parsed yet, all of them form a single group
				currentList.add(records);
				return currentList;
			}
			
			if (lastKey.equals(record.key)) { 				
				currentList.add(record);
			} else {
				// A copy is stored because currentList is cleared and reused for the next run.
				lastList = (ArrayList)currentList.clone();
				if (lastList.size() > 0) {
					retVal.add(lastList);	
				}
				currentList.clear();
				
				//set the key, and add item
				lastKey = record.key;
				currentList.add(record);					
			}
		}
				
		if (currentList.size() > 0) {
			// The last run is never closed inside the loop, so it is added here.
			retVal.add(currentList);
		}
	
		return retVal;		
	}
			
	/**
	 * Splits the text on recordDelim into one SortRecord per segment, empty segments included.
	 * Text after the last delimiter always becomes a record, so a CRLF b CRLF gives a, b and an
	 * empty record, and empty text gives one empty record.
	 */
	public ArrayList getRecordsFromString(String buff) throws Exception {
		ArrayList records = new ArrayList();
		
		String recordData;
		SortRecord record;
		boolean firstIteration = true;
		int fromIndex = 0;
		
		while (true) {
			int nextIndex = buff.indexOf(recordDelim, fromIndex);
			if (nextIndex != -1 && !StringUtils.isEmpty(buff)) {
				firstIteration = false;
				recordData = buff.substring(fromIndex, nextIndex);
				record = new SortRecord(recordData, fieldDelim);
				records.add(record);
				fromIndex = nextIndex + recordDelim.length();
				continue;
			}
			
			//no CRLF found at all, but the data contains LF: retry with LF
			if (recordDelim.equals("\r\n") && firstIteration && buff.indexOf("\n") != -1) {
				recordDelim = "\n";
				Log.debug(this.getWfKey(),this.getClass(),"Record Delimiter was switched from CRLF to LF by the SortPlugin.");
				continue;
			}
			
			recordData = buff.substring(fromIndex);
			record = new SortRecord(recordData, fieldDelim);
			records.add(record);
			return records;
		}
	}	

	/**
	 * Reads the file in chunks of up to 1048576 bytes into a ByteArrayOutputStream; toString
	 * decodes the bytes with the platform default charset.
	 */
	public String getStringFromFile(File file) throws Exception
	{
		try (FileInputStream iStream = new FileInputStream(file)) {
			byte byt[] = new byte[1048576];
			int len = 0;

			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				while (iStream != null &&  (len = iStream.read(byt)) > -1 ) {
					baos.write(byt, 0, len);
				}
				return baos.toString();
			}
		}
	}

	/**
	 * No outbound maps are declared, matching execute, which returns an empty map.
	 */
	public ArrayList getOutboundMapNames()
	{
		ArrayList outboundMapNames = new ArrayList();
		return outboundMapNames;
	}

	/**
	 * Plain names are free text; PluginInboundArg entries carry localized choice lists. Only three
	 * column slots are listed, though execute accepts further COLUMNn arguments.
	 */
	public ArrayList getInboundArgumentNames()
	{
		ArrayList inboundArgumentNames = new ArrayList();
		
		inboundArgumentNames.add("IN_FILE_PATH");
		inboundArgumentNames.add("OUT_FILE_PATH");
		inboundArgumentNames.add("RECORD_DELIMITER");
		inboundArgumentNames.add("FIELD_DELIMITER");
		inboundArgumentNames.add("COLUMN1");
		inboundArgumentNames.add("COLUMN1_PATTERN");
		inboundArgumentNames.add(new PluginInboundArg("COLUMN1_ORDER_BY", new String[] {LocalizedText.getLocalizedString("ASC"), LocalizedText.getLocalizedString("DESC")}));
		inboundArgumentNames.add(new PluginInboundArg("COLUMN1_FIELD_TYPE", new String[] {LocalizedText.getLocalizedString("ALPHA"), LocalizedText.getLocalizedString("INTEGER"), LocalizedText.getLocalizedString("FLOAT"), LocalizedText.getLocalizedString("DATE")}));
		inboundArgumentNames.add("COLUMN2");
		inboundArgumentNames.add("COLUMN2_PATTERN");
		inboundArgumentNames.add(new PluginInboundArg("COLUMN2_ORDER_BY", new String[] {LocalizedText.getLocalizedString("ASC"), LocalizedText.getLocalizedString("DESC")}));
		inboundArgumentNames.add(new PluginInboundArg("COLUMN2_FIELD_TYPE", new String[] {LocalizedText.getLocalizedString("ALPHA"), LocalizedText.getLocalizedString("INTEGER"), LocalizedText.getLocalizedString("FLOAT"), LocalizedText.getLocalizedString("DATE")}));
		inboundArgumentNames.add("COLUMN3");
		inboundArgumentNames.add("COLUMN3_PATTERN");
		inboundArgumentNames.add(new PluginInboundArg("COLUMN3_ORDER_BY", new String[] {LocalizedText.getLocalizedString("ASC"), LocalizedText.getLocalizedString("DESC")}));
		inboundArgumentNames.add(new PluginInboundArg("COLUMN3_FIELD_TYPE", new String[] {LocalizedText.getLocalizedString("ALPHA"), LocalizedText.getLocalizedString("INTEGER"), LocalizedText.getLocalizedString("FLOAT"), LocalizedText.getLocalizedString("DATE")}));
		inboundArgumentNames.add(new PluginInboundArg("DELETE_IN_FILE", new String[] {LocalizedText.getLocalizedString("TRUE"), LocalizedText.getLocalizedString("FALSE")}));
		inboundArgumentNames.add(new PluginInboundArg("REMOVE_DUPLICATES", new String[] {LocalizedText.getLocalizedString("FALSE"), LocalizedText.getLocalizedString("TRUE")}));		

		
		return inboundArgumentNames;
	}

	/**
	 * Moves the input aside to its path plus the current milliseconds plus .ERR, so in.txt becomes
	 * in.txt12345.ERR when the clock reads 12345, by rename or else copy and delete. Each step is
	 * noted in the message, and the method always ends by throwing a BridgeGateException with
	 * bannerMessage first and the exception text last.
	 */
	public void handleException(Exception e, String bannerMessage) throws BridgeGateException {
		
		if (Log.isGreaterOrEqual(this.getClass(), Level.DEBUG)) {
			e.printStackTrace();
		}
			
		//rename the file Extension to ERR
		File inFile = new File(inFilePath);
		File tempFile = new File (inFilePath+System.currentTimeMillis()+".ERR");
		
		StringBuffer messages = new StringBuffer();
		
		boolean success = inFile.renameTo(tempFile);
		if (!success) {
			messages.append("The File could not be renamed from "+inFile.getAbsolutePath()+" to "+tempFile.getAbsolutePath()+", trying manual copy.\r\n");
			success = FileUtil.copyFile(inFile.getAbsolutePath(), tempFile.getAbsolutePath());
			if (!success) {
				//copy failed as well, give up and leave the file where it is
				messages.append("Manual copy did not succeed.  The file is being left as: "+inFile.getAbsolutePath()+".\r\n");
			} else {
				messages.append("Manual copy succeeded, attempting to delete the original file: "+inFile.getAbsolutePath()+".\r\n");
				success = inFile.delete();
				if (!success) {
					//could not delete the original file, tell the user to get rid of it
					messages.append("Could not delete the original file.  Please manually delete this file yourself: "+inFile.getAbsolutePath()+".  The backup for this file is here: "+tempFile.getAbsolutePath()+".\r\n");
					// The copy already exists, so the original is only scheduled for removal when
					// the JVM shuts down.
					inFile.deleteOnExit();
				} else {
					messages.append("Successfully deleted the original file.  The file is now located here: "+tempFile.getAbsolutePath()+".\r\n");
				}
			}
		} else {
			messages.append("The File was successfully renamed from "+inFile.getAbsolutePath()+" to "+tempFile.getAbsolutePath()+".\r\n");
		}
		
		String exceptionMessage = e.getMessage();
		// Avoids the word null at the end of the message, which string concatenation would
		// otherwise produce.
		if (exceptionMessage == null) {
			exceptionMessage = "";
		}
		
		String msg = bannerMessage +
		"\r\n"+"\r\n"+"An exception occured while executing the SortPlugin.  The File was not forwarded on, and manual intervention is required.\r\n"+ "\r\n"+ messages.toString()+"\r\n"+"\r\n"+"Here is the exception:"+"\r\n"+"\r\n"+exceptionMessage ;
		throw new BridgeGateException(msg);
	}
	
	/**
	 * One line of input. fieldList is empty until the first parse and afterwards holds three
	 * entries, the text before the current sort field, the field itself and the text after, which
	 * Sorter reads at index 1.
	 */
	class SortRecord {
		
		String key = "";
		String fieldDelim;
		String recordData;
		ArrayList fieldList = new ArrayList();
		
		public SortRecord(String recordData, String fieldDelim) {
			this.recordData = recordData;
			this.fieldDelim = fieldDelim;
		}
		
		public void parse(String columnToUse) throws Exception {
			// Only fieldList is reset; key keeps growing across passes, which groupLikeRecords
			// relies on.
			fieldList.clear();
			//nothing to parse
			if (recordData.length() == 0) {
				// An empty line gets three empty entries and leaves its key unchanged, so it sorts
				// as a blank field.
				fieldList.add("");
				fieldList.add("");
				fieldList.add("");
				return;
			}
			
			//operate using field delimiters
			if (fieldDelim != null && fieldDelim.length() > 0) {
				// In delimited mode the column is a 1-based field number.
				int columnIdxToUse = 1;
				
				try {
					columnIdxToUse = Integer.parseInt(columnToUse);
				}
				catch (NumberFormatException e) {		
					Log.debug(getWfKey(),getClass(),"<SortPlugin> fieldDelim was NOT empty, and column value did not contain a valid number to identify the field to use.");
					Log.debug(getWfKey(),getClass(),"<SortPlugin> Specify a valid number for the field, where '1' equals the first field in the record.");
					throw new Exception("SortPluginException: fieldDelim was NOT empty, and column value did not contain a valid number to identify the field to use.");
				}
				
				String beforeChunk = "";
				String chunk = "";
				String afterChunk = "";
				String thisField;
				String tempRecordData = recordData;
				int currentFieldIdx = 0;
				
				// Every field except the last keeps its trailing delimiter, so the three parts
				// rejoin to the exact record. For a,b,c with column 2: a, goes before, b, is the
				// chunk and c goes after.
				while (tempRecordData.indexOf(fieldDelim) != -1) {
					currentFieldIdx++;
					thisField = tempRecordData.substring(0, tempRecordData.indexOf(fieldDelim)+fieldDelim.length());
					tempRecordData = tempRecordData.substring(tempRecordData.indexOf(fieldDelim)+fieldDelim.length());
					if (columnIdxToUse == currentFieldIdx) {
						chunk = thisField;						
					}
					else if (columnIdxToUse < currentFieldIdx) {
						afterChunk = afterChunk + thisField;						
					}
					else if (columnIdxToUse > currentFieldIdx) {
						beforeChunk = beforeChunk + thisField;						
					}					
				}
				
				//no field delimiter left, the remaining text is the last field
				currentFieldIdx++;
				thisField = tempRecordData;
				if (columnIdxToUse == currentFieldIdx) {
					chunk = thisField;
				}
				else if (columnIdxToUse < currentFieldIdx) {
					afterChunk = afterChunk + thisField;
				}
				else if (columnIdxToUse > currentFieldIdx) {
					beforeChunk = beforeChunk + thisField;						
				}
				
				// A column number beyond the field count leaves the chunk empty with all text
				// before it, and zero or a negative number puts all text after it; either way the
				// key gains nothing.
				fieldList.add(beforeChunk);
				fieldList.add(chunk);
				// The chunk still carries its delimiter, so for a,b,c sorted by columns 1 then 2
				// the key grows from a, to a,b,.
				key = (key + chunk);
				fieldList.add(afterChunk);
							
			}

			else { //no field delimiter, column is a start-end position range

				// In position mode the column is a 1-based inclusive range written start-end.
				if (columnToUse == null) {
					Log.debug(getWfKey(),getClass(),"<SortPlugin> column cannot be empty. Unable to parse.");
					throw new Exception("SortPluginException: column cannot be empty. unable to parse");
				}

				if (columnToUse.indexOf("-") == -1) {
					Log.debug(getWfKey(),getClass(),"<SortPlugin> fieldDelim was empty, and column value did not contain a dash '-'");
					Log.debug(getWfKey(),getClass(),"<SortPlugin> Either set a field delimiter, or specify the start-end range using a dash");
					throw new Exception("SortPluginException: column value did not contain a dash '-'");
				}

				// For 3-5 on ABCDEFG the positions become indexes 2 and 4, giving AB before, CDE
				// as the field and FG after. A range past the end of the line or a missing end
				// number throws an unchecked exception, which execute's sort stage catches.
				String[] columnPositions = columnToUse.split("-");
				int columnStartPos = Integer.parseInt(columnPositions[0]);
				columnStartPos--;
				int columnEndPos = Integer.parseInt(columnPositions[1]); 
				columnEndPos--;

				fieldList.add(recordData.substring(0, columnStartPos));
				fieldList.add(recordData.substring(columnStartPos, columnEndPos + 1));
				key = (key + recordData.substring(columnStartPos, columnEndPos + 1));
				fieldList.add(recordData.substring(columnEndPos + 1));
			}
			
		}
	}
	
	/**
	 * Compares two records by the middle entry of fieldList, so both must have been parsed for the
	 * same column first.
	 */
	class Sorter implements Comparator {  
		
		String sortBy = "ASC";
		String sortType = "ALPHA"; //default is String compare
		String colmPattern = "MMddyyyy";
		
		public Sorter(String sortBy, String colType, String colPattern) {
			if ("DESC".equalsIgnoreCase(sortBy)) {
				this.sortBy = "DESC";	
			}
			
			// The given type and pattern always replace the field defaults, so only sortBy can
			// keep its default of ASC.
			sortType = colType;
			colmPattern = colPattern;
		}

	   @Override
	   public int compare(Object o1, Object o2) {
		   SortRecord sr1 = (SortRecord)o1;
		   SortRecord sr2 = (SortRecord)o2;
		   String field1 = (String)sr1.fieldList.get(1);
		   String field2 = (String)sr2.fieldList.get(1);
		   // Taking the delimiter from the first record is enough because getRecordsFromString
		   // builds every record with the same fieldDelim.
		   String delimiterToRemove = sr1.fieldDelim;
		   
           //strip the trailing delimiter kept on fields that are not the last one
		   if (delimiterToRemove != null && field1.endsWith(delimiterToRemove)) {
			   field1 = field1.substring(0, field1.length()-delimiterToRemove.length());
		   }
		   if (delimiterToRemove != null && field2.endsWith(delimiterToRemove)) {
			   field2 = field2.substring(0, field2.length()-delimiterToRemove.length());
		   }
		   
		   // Blank fields count as 0; other text is not trimmed, so a value like ' 5' makes
		   // parseInt throw NumberFormatException, which execute reports separately.
		   if (sortType.equals("INTEGER")) {
			 //handle null or blank values by converting to 0
			   if (field1 == null || field1.trim().length() == 0) {
				   field1 = "0";
			   }
			   if (field2 == null || field2.trim().length() == 0) {
				   field2 = "0";
			   }
			   int tempVal1 = Integer.parseInt(field1);
			   int tempVal2 = Integer.parseInt(field2);
			   
               if ("ASC".equals(sortBy)) {
            	   return Integer.compare(tempVal1, tempVal2);
               } else {
            	   return Integer.compare(tempVal2, tempVal1);
               }
			   
		   } else if (sortType.equals("FLOAT")) {
				 //handle null or blank values by converting to 0
				   if (field1 == null || field1.trim().length() == 0) {
					   field1 = "0.0";
				   }
				   if (field2 == null || field2.trim().length() == 0) {
					   field2 = "0.0";
				   }
				   // parseDouble accepts surrounding spaces and throws NumberFormatException on
				   // other text. The descending branch mirrors the ascending one, so each order
				   // returns 1, 0 or -1.
				   double tempDoubleVal1 = Double.parseDouble(field1);
				   double tempDoubleVal2 = Double.parseDouble(field2);
				   
				   if ("ASC".equals(sortBy)) {
					   if (tempDoubleVal1 > tempDoubleVal2) {
						   return 1;
					   } else if (tempDoubleVal1==tempDoubleVal2) {
						   return 0;   
					   }
					   return -1;
            	   } else {
            		   if (tempDoubleVal2 > tempDoubleVal1) {
						   return 1;
					   } else if (tempDoubleVal1==tempDoubleVal2) {
						   return 0;
					   }
					   return -1;
            	   }
		   } else if (sortType.equals("DATE")) {
			   Date tempDate1 = null;
			   Date tempDate2 = null;
				   //parse date out using pattern
				   try {
					   // A new SimpleDateFormat is built for every comparison; a field that fails
					   // to parse is logged and left null instead of stopping the sort.
					   tempDate1 = new SimpleDateFormat(colmPattern).parse(field1);
				   } catch (Exception e){
					   Log.debug(SortPlugin.class, e.getMessage(), e);
				   }
				   
				   try {
					   tempDate2 = new SimpleDateFormat(colmPattern).parse(field2);
				   } catch (Exception e){
					   Log.debug(SortPlugin.class, e.getMessage(), e); 
				   }
				  
               if ("ASC".equals(sortBy)) {
            	   int retVal = 0;
    			   // Unparseable dates sort before valid ones in ascending order; the descending
    			   // branch mirrors this and puts them last.
    			   if (tempDate1 != null && tempDate2 != null) {
    				   retVal = tempDate1.compareTo(tempDate2);
    			   } else if (tempDate1 != null && tempDate2 == null) {
    				   retVal = 1;
    			   } else if (tempDate1 == null && tempDate2 == null) {
    				   retVal = 0;
    			   } else if (tempDate1 == null && tempDate2 != null) {
    				   retVal = -1;
    			   }
    			   
            	   return retVal;
               } else {
            	   int retVal = 0;
            	   if (tempDate1 != null && tempDate2 != null) {
    				   retVal = tempDate2.compareTo(tempDate1);
    			   } else if (tempDate2 != null && tempDate1 == null) {
    				   retVal = 1;
    			   } else if (tempDate2 == null && tempDate1 == null) {
    				   retVal = 0;
    			   } else if (tempDate2 == null && tempDate1 != null) {
    				   retVal = -1;
    			   }    			   
    			   
            	   return retVal;
               }
		
		   } else { //default behavior is to treat as ALPHA, String Compare
	         //handle null or blank values by converting to ""
			   if (field1 == null || field1.trim().length() == 0) {
				   // Whitespace-only fields become empty so they sort with empty ones;
				   // String.compareTo is case-sensitive and goes by character code, so 10 sorts
				   // before 9.
				   field1 = "";
			   }
			   if (field2 == null || field2.trim().length() == 0) {
				   field2 = "";
			   }
			   
               if ("ASC".equals(sortBy)) {
            	   return field1.compareTo(field2);
               } else {
            	   return field2.compareTo(field1);
               }
		   }
	   }
	}
	
   /**
    * Verify Inbound Arguments
    * Verifies designer arguments for Processor items prior to executing a workflow.
    * 
    * @param pluginItem
    * @return List of warnings, if any
    */
   public List<Warning> verifyPlugin(Plugin pluginItem)
   {
      // Returns one warning per COLUMN1 to COLUMN3 slot typed DATE whose pattern is blank or
      // invalid. A null plugin item or field list gives an empty list; any exception is printed
      // and swallowed, returning the warnings gathered so far.
      List<Warning> warnings = new ArrayList<Warning>(1);
      try
      {
	     //only verifies the inbound arguments if the pluginItem is not null	 
	     if (pluginItem != null) {
		      
	         if (pluginItem.getInboundFieldList() != null) {
		        //Data set up
		        Warning warning = null;
		        String col1FieldType = null;
				String col1Pattern =  null;
					
				String col2FieldType = null;
				String col2Pattern =  null;
					
				String col3FieldType =  null;
				String col3Pattern =  null;
					
				ArrayList pluginFields = pluginItem.getInboundFieldList();
		       
				//iterate through fields
			    Iterator plgItr = pluginFields.iterator();
			    Field pluginField = null;
			    while (plgItr.hasNext()) {
			       pluginField = (Field) plgItr.next();
			       // When an argument name appears more than once, the last value wins.
			       if ("COLUMN1_FIELD_TYPE".equals(pluginField.getArgName())) {
			    	   col1FieldType = pluginField.getValue();
			    	   
			       } else if ("COLUMN1_PATTERN".equals(pluginField.getArgName())) {
					   col1Pattern = pluginField.getValue();
					   
			       } else if ("COLUMN2_FIELD_TYPE".equals(pluginField.getArgName())) {
			    	   col2FieldType = pluginField.getValue();
			    	   
			       } else if ("COLUMN2_PATTERN".equals(pluginField.getArgName())) {
			    	   col2Pattern = pluginField.getValue();
			    	   
			       } else if ("COLUMN3_FIELD_TYPE".equals(pluginField.getArgName())) {
			    	   col3FieldType = pluginField.getValue();
			    	   
			       } else if ("COLUMN3_PATTERN".equals(pluginField.getArgName())) {
			    	   col3Pattern = pluginField.getValue();
			    	   
			       }
			    }
					
			    //verify the pattern of each DATE column
			    if ("DATE".equals(col1FieldType)) {
			    	// Only the exact type DATE triggers the check, the same test execute uses.
			    	warning = verifyPattern("COLUMN1_FIELD_TYPE", "COLUMN1_PATTERN", col1Pattern, pluginItem);
			       		if (warning != null) {
			    	      warnings.add(warning);	    	   
			       		}
		       
			    }
		  
			    if ("DATE".equals(col2FieldType)) {
			    	warning = verifyPattern("COLUMN2_FIELD_TYPE", "COLUMN2_PATTERN", col2Pattern, pluginItem);
			       		if (warning != null) {
			       			warnings.add(warning);	    	   
			    		}
		       
			    }
		  
			    if ("DATE".equals(col3FieldType)) {
			    	warning = verifyPattern("COLUMN3_FIELD_TYPE", "COLUMN3_PATTERN", col3Pattern, pluginItem);
			       		if (warning != null) {
			       			warnings.add(warning);	    	   
			       		}
		       
			    }
		            
	         }
	         
	         
	      }
      } catch (Exception ex){
         ex.printStackTrace();
      }
      
      return warnings;
   }
   
   
   /**
    * Verify Pattern
    * Verifies designer arguments for Processor items prior to executing a workflow.
    * 
    * @param columnName Name of the column
    * @param colPatternName Name of the pattern column
    * @param colPattern Pattern used for the column.  Uses Simple Date Format Pattern
    * @param pluginItem Reference of the plug-in.  Required so we know the context and location where the message is created
    * @return the warning, or null if the pattern is fine
    */   
   public Warning verifyPattern(String columnName, String colPatternName, String colPattern, Plugin pluginItem) {
	   //Declare return warning
	   Warning retWarning = null;
	   
	   // Returns null when the pattern is usable. A blank pattern yields warning 3082 with five
	   // placeholders, in the order execute uses for its missing-pattern message; a pattern
	   // SimpleDateFormat rejects yields warning 3083 with three. Exceptions are printed and
	   // swallowed.
	   try {
		   //create object factory for warning
		   WarningFactory factory = new WarningFactory();
		   
		   //if pattern is null/empty/blank, then create warning
		   if (colPattern == null || colPattern.trim().isEmpty()) {
			   //create warning
			   retWarning = factory.createWarning(3082, pluginItem.getVerifyType(), pluginItem.getVerifyForName(), pluginItem.getVerifyGroupName());
			   retWarning.setNextPlaceHolder(pluginItem.getVerifyPluginName());
			   retWarning.setNextPlaceHolder(columnName);
			   retWarning.setNextPlaceHolder(colPatternName);
			   retWarning.setNextPlaceHolder(colPatternName);
			   retWarning.setNextPlaceHolder(columnName);
		   }
		   else { //check pattern against Java's Simple Date Format
			   try {
				   // The constructor throws IllegalArgumentException for a malformed pattern; the
				   // formatter itself is discarded.
				   new SimpleDateFormat(colPattern);
			   } catch (Exception e) {
				   //create warning
				   retWarning = factory.createWarning(3083, pluginItem.getVerifyType(), pluginItem.getVerifyForName(), pluginItem.getVerifyGroupName());
				   retWarning.setNextPlaceHolder(pluginItem.getVerifyPluginName());
				   retWarning.setNextPlaceHolder(columnName);
				   retWarning.setNextPlaceHolder(colPatternName);
			   }
		   }
	   } catch (Exception ex){
         ex.printStackTrace();
	   }

	   return retWarning;
   }   

}
