/*
 * Runs one of several file-system tasks for a workflow step, chosen by the FEATURE argument:
 * counting, listing, inspecting, copying, moving, renaming and deleting files or directories,
 * finding duplicate names, and reporting disk use. execute reads and normalizes the arguments and
 * hands them to one doFeature_ or helper method. Each of these writes its results into the shared
 * retVal map and reports progress through the workflow item's status and error messages, so a
 * WFSession and item id must be set before execute runs. File lists come from a plain directory
 * listing, an Ant DirectoryScanner or FileUtil's filtered path lists. Each delete feature first
 * rejects system and root directories through isSystemDirectory. The Plugin-taking
 * getInboundArgumentNames and getOutboundMapNames tell the host which arguments and output keys
 * the chosen FEATURE uses.
 */
package com.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.Field;
import com.oidev.bridgegate.FileFilter;
import com.oidev.bridgegate.WildcardFileFilter;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.bridgegate.util.TextUtil;
import com.oidev.bridgegate.workflow.WFSession;
import com.oidev.util.FileUtil;
import com.oidev.util.FormatDescription;
import com.oidev.util.FormatIdentification;
import com.oidev.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.comparator.ExtensionFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.comparator.SizeFileComparator;
import org.apache.tools.ant.DirectoryScanner;

/**
 * Each public entry point reads the workflow session and item id inherited from PluginBase;
 * feature methods put results into retVal and log progress through the item rather than returning
 * values.
 */
public class FileUtilityPlugin extends PluginBase {
	private static final long serialVersionUID = 1L;
	/**
	 * These three constants hold the same text as FEATURE values that execute compares against as
	 * literals.
	 */
	public static final String DELETE_DIRECTORIES = "Delete Empty Directories";
	public static final String CHECK_DUPLICATES = "Check For Duplicate Files";
	public static final String DELETE_OLD_FILES = "Delete Old Files";
	/**
	 * Upper bound on the nesting depth recursiveDelete descends to; it is protected and non-final,
	 * so a subclass can change it.
	 */
	protected Integer MAX_RECURSION_COUNT = 50;
	/**
	 * Inserted into the status message deleteDirectoryIfEmpty writes when it skips a directory
	 * that still has entries.
	 */
	public static final String DIR_NOT_EMPTY = "Directory not empty";
	
	/**
	 * Output map shared by every feature method and returned as-is by execute; nothing in this
	 * class clears it, so keys written by one execute call stay in the map for later calls on the
	 * same instance.
	 */
	HashMap<String, String> retVal = new HashMap<String, String>();

	/**
	 * Twelve-hour clock with an AM/PM marker; getFilePropertiesFromPath uses it to format the
	 * created and modified times stored in FileProps.
	 */
	DateTimeFormatter dtf = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a");


	/**
	 * Returns a localization key, not display text; the host resolves it through LocalizedText.
	 */
	public String getPluginDescription() {
		return LocalizedText.encodeKey("PLUGIN_DESC_FILE_UTILITY_PLUGIN");
	}

	/**
	 * Compares the lower-cased os.name system property with "windows"; the default of true is kept
	 * when reading the property throws.
	 */
	private boolean isWindows() {
		boolean isWindows = true;
		try {
			// Lower-casing first means values such as "Windows Server" match as well.
			isWindows = (System.getProperty("os.name").toLowerCase()).contains("windows"); 
		} catch (Throwable th) {
			Log.debug(FileUtilityPlugin.class, " isWindows() Exception getting system property ", th);
			// assume windows when the property can't be read
		}					
		return isWindows;
	}

	/**
	 * Stand-alone harness: builds a plugin on a fresh WFSession, runs the disk-space feature
	 * against "/" and prints the resulting map.
	 */
	public static void main(String[] args) {
		FileUtilityPlugin plugin = new FileUtilityPlugin();
		plugin.setWfSession(new WFSession());

		HashMap<String,String> test = new HashMap<String,String>();
		test.put("FEATURE", "Get Percent Disk Space Used"); 
		test.put("FILE_LOCATION", "/");

		HashMap<String,String> rm = plugin.execute(test);
		System.out.println(rm.toString());
	}

	/**
	 * Reads the common arguments, logs each one as a status message, and dispatches on FEATURE; a
	 * FEATURE matching no branch leaves retVal untouched and returns it as it is.
	 */
	public HashMap<String,String> execute(HashMap<String,String> args) throws BridgeGateException {
		Log.debug(getWfKey(), this.getClass(), "<FileUtilityPlugin> Executing Plugin Logic");
		// Only FILE_LOCATION gets session-variable expansion; normalization runs afterwards, so it
		// also applies to the expanded text.
		String fileLocation = args.get("FILE_LOCATION"); 
		fileLocation = wfSession.expandWithSessionVars(wfItemId, fileLocation);
		fileLocation = (fileLocation != null) ? FileUtil.makePathConsistant(fileLocation) : fileLocation;
		
		// The mask is normalized with the same path routine as the location, but it is not
		// expanded with session variables.
		String fileMask = args.get("FILE_NAME_MASK"); 
		fileMask = (fileMask != null) ? FileUtil.makePathConsistant(fileMask) : fileMask;

		// A null or empty FEATURE is replaced with "File Count" before the dispatch below.
		String feature = args.get("FEATURE");

		String invalue1 = args.get("IN_VALUE1");
		String invalue2 = args.get("IN_VALUE2");

		appendStatusMessage("FileUtilityPlugin FEATURE: " + feature);
		appendStatusMessage("FileUtilityPlugin FILE_LOCATION: " + fileLocation);
		appendStatusMessage("FileUtilityPlugin FILE_NAME_MASK: " + (fileMask == null ? "" : fileMask));
		appendStatusMessage("FileUtilityPlugin IN_VALUE1: " + (invalue1 == null ? "" : invalue1));
		appendStatusMessage("FileUtilityPlugin IN_VALUE2: " + (invalue2 == null ? "" : invalue2));

		//DEFAULT
		if (feature == null || feature.isEmpty()) feature = "File Count";

		// Count, listing and attribute features get IN_VALUE1 and IN_VALUE2 as fallbacks for a
		// missing location or mask; the wrapper methods decide when those fallbacks apply.
		if ("File Count".equals(feature)) {
			doFeature_Count(fileLocation, fileMask, invalue1, invalue2);
		} else if ("Get File Name Listing".equals(feature)) {
			String filterType = args.get("FILTER_TYPE"); //NONE, FILES_OLDER_THAN, FILES_NEWER_THAN
			appendStatusMessage("FileUtilityPlugin FILTER_TYPE: " + filterType);
			
			String xNumberOfMinutes = args.get("X_NUMBER_OF_MINUTES_AGO");
			appendStatusMessage("FileUtilityPlugin X_NUMBER_OF_MINUTES_AGO: " + xNumberOfMinutes);
			
			// FILTER_TYPE and X_NUMBER_OF_MINUTES_AGO are read only here because no other feature
			// uses them.
			doFeature_GetListing(fileLocation, fileMask, invalue1, invalue2, filterType, xNumberOfMinutes);
		} else if ("Get File Attributes".equals(feature)) {
			doFeature_Attributes(fileLocation, fileMask, invalue1, invalue2);	
		} else if ("Rename File".equals(feature)) {
			doFeature_Rename(args);	
		} else if ("Copy Files".equals(feature)) {
			// DESTINATION_LOCATION, NUMBER_OF_FILES and SORT_BY are passed on unnormalized;
			// NUMBER_OF_FILES is parsed inside the copy method.
			String dest = args.get("DESTINATION_LOCATION"); 
			appendStatusMessage("FileUtilityPlugin DESTINATION_LOCATION: " + dest);
			String numberOfFiles = args.get("NUMBER_OF_FILES"); 
			String sortBy = args.get("SORT_BY");			
			appendStatusMessage("FileUtilityPlugin NUMBER_OF_FILES: " + numberOfFiles);
			doFeature_CopyFiles(fileLocation, fileMask, dest, numberOfFiles, sortBy);
		}  else if ("Move Files".equals(feature)) {
			String dest = args.get("DESTINATION_LOCATION"); 
			appendStatusMessage("FileUtilityPlugin DESTINATION_LOCATION: " + dest);
			String numberOfFiles = args.get("NUMBER_OF_FILES"); 
			String sortBy = args.get("SORT_BY");			
			appendStatusMessage("FileUtilityPlugin NUMBER_OF_FILES: " + numberOfFiles);
			doFeature_MoveFiles(fileLocation, fileMask, dest, numberOfFiles, sortBy);			
		} else if ("Delete File".equals(feature)) {
			// doFeature_Delete reads FILE_LOCATION from args again, so the session-variable
			// expansion done above does not reach it.
			doFeature_Delete(args);
		} else if ("Get Percent Disk Space Used".equals(feature)) {
			// Goes straight to the disk-space helper without a system-directory check, because
			// this feature only reads free and total space.
			getDiskSpaceUsed(fileLocation);
		} else if ("Delete Empty Directories".equals(feature)) {
			deleteEmptyDirectories(fileLocation);
		} else if ("Check For Duplicate Files".equals(feature)) {
			if(fileMask == null || fileMask.isEmpty()) {
				fileMask = "**/*";
			}
			checkDuplicates(fileLocation,fileMask);
		} else if ("Move File".equals(feature)) {
			// The single-file move uses IN_VALUE1 and IN_VALUE2 as source file and destination
			// directory and ignores FILE_LOCATION and the mask.
			doFeature_Move(args);
		} else if ("Delete Directory".equals(feature)) {
			doFeature_Delete_Directories(fileLocation);			
		} else if ("Delete Old Files".equals(feature)) {
			String hoursOlderThan = args.get("HOURS_OLDER_THAN"); 
			appendStatusMessage("FileUtilityPlugin HOURS_OLDER_THAN: " + hoursOlderThan);
			// HOURS_OLDER_THAN is validated inside the called method, not here.
			doFeature_Delete_Old_Files(fileLocation, fileMask, hoursOlderThan);				
		}

		// The same map instance is returned on every call, holding whatever keys the chosen
		// feature wrote.
		return retVal;

	}

	
	/**
	 * Removes the whole directory tree at fileLocation: on Windows it deletes the paths itself,
	 * elsewhere it runs rm -r as a child process; any failure becomes an error message instead of
	 * an exception.
	 */
	private void doFeature_Delete_Directories(String fileLocation) {
		try {
			appendStatusMessage("FileUtilityPlugin DELETE_DIRECTORY: " + fileLocation);
			
			// A location that does not exist ends the feature with only a status message; a null
			// location goes on to validateAndFetchDirectory, which throws for it.
			if (fileLocation != null && !new File(fileLocation).exists()) {
				appendStatusMessage("FileUtilityPlugin DELETE_DIRECTORY: directory not exists " + fileLocation);				
				return;
			}

			// Throws for a blank, unreadable, non-directory or system location, so the tree
			// removal below only runs on a directory that passed those checks.
			File directory = validateAndFetchDirectory(fileLocation);
			if (directory != null) {
				String delCommand = "";
				ProcessBuilder pb = null;
				// isWindows() falls back to true when os.name can't be read, which selects the
				// in-process deletion branch.
				if (isWindows()) {	
					// on windows, remove the tree directly; children are deleted before their parents
					appendStatusMessage("Deleting directory tree: " + directory.getAbsolutePath());
					List<Path> paths;
					try (Stream<Path> walk = Files.walk(directory.toPath())) {
						// In Path's natural order a parent sorts before any path below it, so
						// reversing the order puts every child ahead of its parent, e.g. /x/y/z,
						// then /x/y, then /x, and each directory is empty by the time it is
						// deleted.
						paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
					}
					// Files.delete throws on the first path it cannot remove; the outer catch
					// turns that into an error message and leaves the remaining paths in place.
					for (Path p : paths) {
						Files.delete(p);
					}
					return;
				} else {
					// on mac/linux, use rm instead; the path is passed as its own argument, not through a shell
					delCommand = String.format("rm -r %s", "\"" + directory.getAbsolutePath() + "\"");						
					// Each argument reaches rm as its own array element, so spaces in the path
					// need no quoting; delCommand is only the logged text of the command.
					pb = new ProcessBuilder("rm", "-r", directory.getAbsolutePath());
				}

				appendStatusMessage("delCommand=" + delCommand);
				// Merging stderr into stdout lets the single reader below show rm's error text as
				// status lines.
				pb.redirectErrorStream(true);
				Process process = pb.start();
				// The output is read until end of stream before waitFor is called, so the child
				// cannot stall on a full output pipe.
				BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));					
				String line = inStreamReader.readLine();
				while (line != null) {
					appendStatusMessage(line);
					line = inStreamReader.readLine();
				}
				// The exit code is only logged; a non-zero status does not produce an error
				// message.
				int shellExitStatus = process.waitFor();
				appendStatusMessage("Commend exit status=" +shellExitStatus);
			}
		} catch (Exception e) {
			appendErrorMessage("Error Deleting File/Folder " + e.getMessage());
		}
	}	
	
	/**
	 * Deletes files under fileLocation that FileUtil selects for the mask and hour count; every
	 * validation failure is thrown inside the try, so it ends up as an error message instead of
	 * leaving this method.
	 */
	private void doFeature_Delete_Old_Files(String fileLocation, String fileMask, String hoursOlderThan) {

		try {
			// execute already normalized these values; doing it again is harmless, since the
			// helper is applied to its own output.
			fileLocation = (fileLocation != null) ? FileUtil.makePathConsistant(fileLocation) : fileLocation;
			fileMask = (fileMask != null) ? FileUtil.makePathConsistant(fileMask) : fileMask;

			// The status line is written before validation, so the raw argument values are
			// recorded even when a check fails right after.
			wfSession.getWfItemById(wfItemId).appendStatusMessage("Deleting Old Files. Location: " + fileLocation + " File Mask: " + fileMask + " Hours Older Than: " + hoursOlderThan);

			// Empty and whitespace-only values fail the same way as null.
			if (fileLocation == null || fileLocation.trim().length() == 0) {
				throw new BridgeGateException(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
			}

			if (fileMask == null || fileMask.trim().length() == 0) {
				throw new BridgeGateException(LocalizedText.encodeKey("NO_MASK_SET_FOR_FILE_UTILITY_PLUGIN"));
			}

			// isPositiveIntegralNumeric screens out non-digit text; Long.parseLong further down
			// still rejects digit strings too long for a long.
			if (hoursOlderThan == null || hoursOlderThan.trim().length() == 0
					|| !TextUtil.isPositiveIntegralNumeric(hoursOlderThan)) {
				throw new BridgeGateException(LocalizedText.encodeKey("NO_HOURS_SET_FOR_FILE_UTILITY_PLUGIN"));
			}

			File dir = new File(fileLocation);
			if (!dir.isDirectory() || !dir.canRead()) {
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
			}
			
	        // Refuses drive roots, Windows folders, "/" and the controller's root directory; see
	        // isSystemDirectory.
	        if (isSystemDirectory(fileLocation)) { 
	            throw new BridgeGateException(LocalizedText.encodeKey("SYSTEM_FILE_UTILITY_PLUGIN") + " " + fileLocation);
	        }  

			long hoursOlderThanNum = -999L;
			// -999 is never used, because a parse failure throws before the value is read.
			try {
				hoursOlderThanNum = Long.parseLong(hoursOlderThan);
			} catch (NumberFormatException nfe) {
				throw new BridgeGateException(LocalizedText.encodeKey("NO_HOURS_SET_FOR_FILE_UTILITY_PLUGIN"));
			}
			
			// The mask, a true flag and the hour count go into the FileFilter, and FileUtil builds
			// the list of paths to remove from it.
			List<Path> files = FileUtil.filteredRecursiveFileList(dir.getAbsolutePath(), new FileFilter(fileMask, true, hoursOlderThanNum));

			if(files != null) {
				// FILE_COUNT is the number of paths selected for deletion, not the number actually
				// deleted; failed deletions show up only in the status lines.
				retVal.put("FILE_COUNT", "" + files.size());

				for(Path p : files) {
					String status = "Success";
					try {
						File f = p.toFile();
						// File.delete returns false instead of throwing for most failures,
						// including a directory that still has entries.
						boolean deleted = f.delete();
						
						if(!deleted) {
							status = "failed";
						}
					} catch(Exception ee) {
						status = "failed. " + ee.getMessage(); 
					}

					wfSession.getWfItemById(wfItemId).appendStatusMessage("Deleting file: " + p.toString() + " - " + status);
				}
			} else {
				wfSession.getWfItemById(wfItemId).appendStatusMessage("No Files found to delete. " +
						"Location: " + fileLocation + " File Mask: " + fileMask);
				retVal.put("FILE_COUNT", "0");
			}
		} catch (Exception e) {
			// Validation exceptions from above end up here, so the caller sees an error message
			// and no exception.
			appendErrorMessage("Error Deleting File/Folder " + e.getMessage());
		}

	}
	

	/**
	 * Chooses between FILE_LOCATION/FILE_NAME_MASK and the IN_VALUE fallbacks, then runs the
	 * listing; usedArgs only picks which message keys describe a missing or bad input.
	 */
	private void doFeature_GetListing(String fileLocation, String fileMask,
			String inValue1, String inValue2, String filterType, String xNumberOfMinutes) throws BridgeGateException {
		boolean usedArgs = true;
		// Fallbacks are considered only when at least one of location and mask is null; if both
		// are non-null, even empty, IN_VALUE1 and IN_VALUE2 are ignored and usedArgs becomes
		// false.
		if (fileLocation == null || fileMask == null) {
			//check if used: IN_VALUE1, IN_VALUE2		
			if ((fileLocation == null  || fileLocation.isEmpty()) && (inValue1 != null)) {
				fileLocation = inValue1;
			}											
			if ((fileMask == null  || fileMask.isEmpty()) && (inValue2 != null)) {
				fileMask = inValue2;
			}											
		} else {
			// Example: location "/in" with a null mask and IN_VALUE2 "*.csv" yields mask "*.csv"
			// with usedArgs true, whereas location "/in" with mask "" keeps the empty mask and
			// reports NO_MASK.
			usedArgs = false;
		}
		
		// Filter validation below throws BridgeGateException without a catch in the listing code,
		// so a bad FILTER_TYPE or minute count leaves execute as an exception.
		doFeature_GetListing(fileLocation, fileMask, usedArgs, filterType, xNumberOfMinutes);				

	}	
	
	/**
	 * Fills FILE_COUNT, FILE_FOUND, FILENAME_LISTING and FILEPROPS_LISTING; the filtered form
	 * comes from FileUtil's path list, the unfiltered form from getScannedFileList.
	 */
	private void doFeature_GetListing(String fileLocation, String fileMask, boolean usedArgs, String filterType, String xNumberOfMinutes) {
		// Defaults are written first so that every early return and every caught failure still
		// leaves all four keys in the map.
		retVal.put("FILE_COUNT", "0");
		retVal.put("FILE_FOUND", "FALSE");
		retVal.put("FILENAME_LISTING", "");
		retVal.put("FILEPROPS_LISTING", "");

		// Both inputs must be non-empty; otherwise the else branch at the end only writes status
		// messages.
		if(fileLocation != null && fileMask != null && !fileLocation.isEmpty() && !fileMask.isEmpty()) {
			File dir = new File(fileLocation);
			// An invalid directory ends with a status message and not an error, and the defaults
			// above stay in place.
			if (!dir.isDirectory() || !dir.canRead()) {
				if (usedArgs) {
					addStatusMessage(LocalizedText.encodeKey("ERR_INVALID_IN_VALUE1_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);					
				} else {
					addStatusMessage(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
				}
				return;  
			}  

			//check filter
			boolean doFilteredListing =  false;
			boolean useNewerThan = false;

			// Only the two filter names turn filtering on; "NONE", null or empty select the plain
			// mask listing, and any other value throws.
			if ((filterType != null && !filterType.isEmpty()) &&
					("FILES_OLDER_THAN".equals(filterType) || "FILES_NEWER_THAN".equals(filterType))) 
			{	
				// The minute count must be non-blank positive integral text whenever a time filter
				// is used.
				if (xNumberOfMinutes == null || xNumberOfMinutes.trim().length() == 0 || !TextUtil.isPositiveIntegralNumeric(xNumberOfMinutes)) {
					throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_NUMBER_OF_MINUTES_FILE_UTILITY_PLUGIN"));
				}
				doFilteredListing = true;
				if("FILES_NEWER_THAN".equals(filterType)) {
					useNewerThan = true;
				}
			} else if (!(filterType == null || filterType.isEmpty() || "NONE".equalsIgnoreCase(filterType))) {
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_FILTER_TYPE_FILE_UTILITY_PLUGIN"));
			}	//NONE means use base case			
			
			// The filtered branch lists through FileUtil with a FileFilter; the unfiltered branch
			// uses the simple-mask or DirectoryScanner logic.
			if (doFilteredListing) {
				wfSession.getWfItemById(wfItemId).appendStatusMessage("Getting File Name Listing. Location: " + fileLocation + " File Mask: " + fileMask + " Filter: " + 
						("FILES_OLDER_THAN".equals(filterType) ? " Minutes Older " : " Minutes Newer ")+ " Than: " + xNumberOfMinutes);			
				
				// -999 is never used; a value too long for a long throws before it is read.
				long xMinutesArg = -999L;
				try {
					xMinutesArg = Long.parseLong(xNumberOfMinutes);
				} catch (NumberFormatException nfe) {
					throw new BridgeGateException(LocalizedText.encodeKey("NO_MINUTES_SET_FOR_FILE_UTILITY_PLUGIN"));
				}
				
				try {
					// The hour argument is given as -999 here while the minute count and the
					// newer-than flag carry the time filter.
					List<Path> files = FileUtil.filteredRecursiveFileList(dir.getAbsolutePath(), new FileFilter(fileMask, true, -999L, true, xMinutesArg, useNewerThan));

					// An empty or null result goes to the else branch, which writes the defaults
					// again and logs what was searched.
					if(files != null && files.size() > 0) {
						retVal.put("FILE_COUNT", "" + files.size());

						if(files != null && files.size() > 0 ) {
							retVal.put("FILE_FOUND", "TRUE");
						} else {
							retVal.put("FILE_FOUND", "FALSE");
						}

						// The list may take null entries, since getFilePropertiesFromPath returns
						// null for non-regular files and on errors, and those entries are written
						// as JSON nulls.
						List<FileProps> filePropsListing = Lists.newArrayList();

						StringBuilder fileListing = new StringBuilder();
						// One shared "now" gives every file's age the same reference point within
						// a single listing.
						Instant now = ZonedDateTime.now(ZoneId.systemDefault()).toInstant();
						for(Path p : files) {
							FileProps aFileProps = getFilePropertiesFromPath(p, now);
							filePropsListing.add(aFileProps);

							String listingName = null;
							try {
								// Both sides are canonical and normalized before the prefix test,
								// so symbolic links or ".." segments do not stop the prefix from
								// matching.
								listingName = FileUtil.makePathConsistant(p.toFile().getCanonicalPath());
								String filelocationConsistant = FileUtil.makePathConsistant(dir.getCanonicalPath());
								if (listingName.startsWith(filelocationConsistant)) {
									// The +1 skips the separator after the base directory, e.g.
									// base /data with file /data/sub/a.txt yields "sub/a.txt"; a
									// path outside the base keeps its full canonical form.
									listingName = listingName.substring(filelocationConsistant.length() + 1);
								}

								if (listingName != null && !listingName.isEmpty()) {
									if (fileListing.length() > 0) fileListing.append(",");
									fileListing.append(listingName);
								}								
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						retVal.put("FILENAME_LISTING", fileListing.toString());

						// The empty string is kept if the list is empty or serialization fails;
						// the finally block stores whatever was produced.
						String jsonStr = "";
						try {
							if (filePropsListing != null && !filePropsListing.isEmpty()) {
								ObjectMapper objectMapper = new ObjectMapper();
								// Jackson writes the list as a JSON array of FileProps objects
								// built from their getters.
								jsonStr = objectMapper.writeValueAsString(filePropsListing);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally{
							// return any JSON data we've gathered
							retVal.put("FILEPROPS_LISTING", jsonStr);									
						}

					} else {
						wfSession.getWfItemById(wfItemId).appendStatusMessage("No Files found. " +
								"Location: " + fileLocation + " File Mask: " + fileMask + " Filter type: " + filterType + " X Number of Minutes: " + xNumberOfMinutes);
						retVal.put("FILE_COUNT", "0");
						retVal.put("FILE_FOUND", "FALSE");
						retVal.put("FILENAME_LISTING", "");
						retVal.put("FILEPROPS_LISTING", "");
					}
				} catch (Exception e) {
					e.printStackTrace();
					appendErrorMessage("Error Getting File Name Listing " + e.getMessage());
				}				
				
			} else {		

				//must get files using File Mask
				wfSession.getWfItemById(wfItemId).appendStatusMessage("Getting File Name Listing. Location: " + fileLocation + " File Mask: " + fileMask + " No Filter used");
				// A scan exception leaves files null and is reported as an error; the defaults
				// written at the top then stay in place.
				String[] files = null;
				try {
					// The returned names are relative to fileLocation, which is why Paths.get
					// joins them to it below.
					files = getScannedFileList(fileLocation, fileMask);
				} catch (Exception e) {
					e.printStackTrace();
					appendErrorMessage("Error Getting File Name Listing " + e.getMessage());
				}

				if(files != null && files.length > 0) {
					//press on
					//Check only 1st file for read permissions
					try {
						// Only the first name is probed; if its attributes can't be read, the
						// exception is printed and the method ends with the defaults.
						Path path = Paths.get(fileLocation, files[0]); 
						BasicFileAttributeView bv = Files.getFileAttributeView(path, BasicFileAttributeView.class);
						// readAttributes throws when the file is unreadable, so reaching the next
						// line means the probe succeeded.
						BasicFileAttributes ba = bv.readAttributes();

						//will throw error above if no read permissions
						if(ba != null) {
							// FILEPROPS_LISTING stays empty in the unfiltered branch; only
							// FILENAME_LISTING is filled here, as a comma-joined list of the
							// scanned names.
							retVal.put("FILE_COUNT", "" + files.length);
							retVal.put("FILE_FOUND", "TRUE");

							StringBuilder fileListing = new StringBuilder();
							for(int i = 0; i < files.length; i++) {
								if (fileListing.length() > 0) fileListing.append(",");
								fileListing.append(files[i]);
							}
							retVal.put("FILENAME_LISTING", fileListing.toString());
						} 
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {  //all params not present, check error conditions
			// usedArgs selects the IN_VALUE message keys so the user is told which actual argument
			// was missing.
			if (usedArgs) {
				if (fileLocation == null || fileLocation.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE1_SET_FOR_FILE_UTILITY_PLUGIN"));	
				}

				if (fileMask == null || fileMask.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE2_SET_FOR_FILE_UTILITY_PLUGIN"));
				}
			} else {
				if (fileLocation == null || fileLocation.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
				}

				if (fileMask == null || fileMask.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_MASK_SET_FOR_FILE_UTILITY_PLUGIN"));
				}
			}
		}	
	}

	/**
	 * Same fallback rule as the listing wrapper: IN_VALUE1 and IN_VALUE2 fill in for a
	 * null-or-empty location or mask only when one of those is null.
	 */
	private void doFeature_Attributes(String fileLocation, String fileMask,
			String inValue1, String inValue2)throws BridgeGateException {
		boolean usedArgs = true;
		if (fileLocation == null || fileMask == null) {
			//check if used: IN_VALUE1, IN_VALUE2		
			if ((fileLocation == null  || fileLocation.isEmpty()) && (inValue1 != null)) {
				fileLocation = inValue1;
			}											
			if ((fileMask == null  || fileMask.isEmpty()) && (inValue2 != null)) {
				fileMask = inValue2;
			}											
		} else {
			usedArgs = false;
		}
		
		// The attribute feature itself never throws; every failure becomes a status or error
		// message.
		doFeature_Attributes(fileLocation, fileMask, usedArgs);		
	}		

	/**
	 * Reports attributes of a single matching file (the first name the scan returns) together with
	 * the total match count; every output key is reset to empty first.
	 */
	private void doFeature_Attributes(String fileLocation, String fileMask, boolean usedArgs) {
		retVal.put("FILE_COUNT", "0");
		retVal.put("FILE_FOUND", "FALSE");
		retVal.put("CREATED_DATE", "");
		retVal.put("MODIFIED_DATE", "");
		retVal.put("FILE_LOCATION", "");
		retVal.put("FILENAME", "");
		retVal.put("FILE_SIZE", "");

		if(fileLocation != null && fileMask != null && !fileLocation.isEmpty() && !fileMask.isEmpty()) {
			File dir = new File(fileLocation);
			if (!dir.isDirectory() || !dir.canRead()) {
				if (usedArgs) {
					addStatusMessage(LocalizedText.encodeKey("ERR_INVALID_IN_VALUE1_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);					
				} else {
					addStatusMessage(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);	
				}
				return;  
			}  

			String[] files = null;
			try {
				// Uses the same simple-mask or scanner selection as the count and listing
				// features.
				files = getScannedFileList(fileLocation, fileMask);
			} catch (Exception e2) {
				e2.printStackTrace();
				appendErrorMessage("Error Getting File Attributes " + e2.getMessage());
			}

			if(files != null && files.length > 0) {
				//press on
				//Check only 1st file for attributes
				try {
					// Which file counts as first depends on the order of the listing or scanner
					// result; no sorting is applied.
					Path path = Paths.get(fileLocation, files[0]); 
					BasicFileAttributeView bv = Files.getFileAttributeView(path, BasicFileAttributeView.class);
					BasicFileAttributes ba = bv.readAttributes();

					//will throw error above if no read permissions
					if(ba != null) {
						retVal.put("FILE_COUNT", "" + files.length);
						retVal.put("FILE_FOUND", "TRUE");

						// Four-digit year, month and day with no separators, a space, then 24-hour
						// time, in the JVM default time zone.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
						retVal.put("CREATED_DATE", formatter.format(new Date(ba.creationTime().toMillis())).toString());
						retVal.put("MODIFIED_DATE", formatter.format(new Date(ba.lastModifiedTime().toMillis())).toString());
						// FILE_LOCATION is the parent of the joined path, which differs from the
						// input location when the scanner matched a file in a subdirectory.
						retVal.put("FILE_LOCATION", path.getParent().toString());
						retVal.put("FILENAME", path.getFileName().toString());
						// FILE_COUNT counts every match, while the dates, name and size describe
						// only the first file.
						retVal.put("FILE_SIZE", ba.size() + "");
					} 
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} else {  //all params not present, check error conditions
			if (usedArgs) {
				if (fileLocation == null || fileLocation.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE1_SET_FOR_FILE_UTILITY_PLUGIN"));	
				}

				if (fileMask == null || fileMask.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE2_SET_FOR_FILE_UTILITY_PLUGIN"));
				}
			} else {
				if (fileLocation == null || fileLocation.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
				}
	
				if (fileMask == null || fileMask.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_MASK_SET_FOR_FILE_UTILITY_PLUGIN"));
				}
			}
		}	
	}

	/**
	 * Moves the single file named by IN_VALUE1 into the directory IN_VALUE2, keeping its file name
	 * and overwriting any existing file of that name.
	 */
	private void doFeature_Move(HashMap<String,String> args) {
		String fromFile = args.get("IN_VALUE1");			
		String toPath = args.get("IN_VALUE2");

		// The file name is taken from the normalized source path; a null source gives an empty
		// name, and the existence check below then stops the move.
		String fileName = FileUtil.getFileNameFromPath(fromFile != null ? FileUtil.makePathConsistant(fromFile) : "");

		// Example: IN_VALUE1 /a/b/report.csv with IN_VALUE2 /out gives /out plus the platform
		// separator plus report.csv.
		String toFullPath = toPath + File.separator + fileName;

		wfSession.getWfItemById(wfItemId).appendStatusMessage("Moving File from [" + fromFile + "] to [" + toFullPath + "]");
		// A missing source ends the feature with a status message only; no error message is
		// appended.
		if (fromFile == null || !Files.exists(Paths.get(fromFile))) {
			wfSession.getWfItemById(wfItemId).appendStatusMessage("Cannot move, 'from' file [" + fromFile + "] does not exist");	
			return;
		}

		String exceptionMessage = "";
		Path resultPath = null;

		try {
			// The destination directory and any missing parents are created before the move, so a
			// new target folder needs no separate step.
			Files.createDirectories(Paths.get(toPath));
			// REPLACE_EXISTING lets the move overwrite a file already at the target instead of
			// failing with FileAlreadyExistsException.
			resultPath = Files.move(Paths.get(fromFile), Paths.get(toFullPath), StandardCopyOption.REPLACE_EXISTING );
		} catch (UnsupportedOperationException uoe) {
			exceptionMessage = "Exception: " + uoe.getMessage();
			uoe.printStackTrace();	

		} catch (FileAlreadyExistsException faee) {
			exceptionMessage = "Exception: " + faee.getMessage();
			faee.printStackTrace();

		} catch (DirectoryNotEmptyException dnee) {
			exceptionMessage = "Exception: " + dnee.getMessage();
			dnee.printStackTrace();

		} catch (AtomicMoveNotSupportedException amnse) {
			exceptionMessage = "Exception: " + amnse.getMessage();
			amnse.printStackTrace();

		} catch (IOException ioe) {
			exceptionMessage = "Exception: " + ioe.getMessage();
			ioe.printStackTrace();

		} catch (SecurityException se) {
			exceptionMessage = "Exception: " + se.getMessage();
			se.printStackTrace();
		}
		
		// Success is judged by the returned path existing afterwards; every catch above leaves
		// resultPath null, which routes to the failure message with the exception text.
		if(resultPath != null && Files.exists(resultPath)) {
			wfSession.getWfItemById(wfItemId).appendStatusMessage("File successfully moved to:  " + resultPath);	
		} else {
			wfSession.getWfItemById(wfItemId).appendStatusMessage("File Move failed. " + exceptionMessage);	
		}
	}

	/**
	 * Copies up to copyCnt files matched below fileLocation into destLocation, in sortBy order,
	 * keeping each file's path relative to the source root; it writes FILE_COUNT, COPY_COUNT and
	 * REMAINING_COUNT.
	 */
	private void doFeature_CopyFiles(String fileLocation, String fileMask, String destLocation, String copyCnt, String sortBy) {
		wfSession.getWfItemById(wfItemId).appendStatusMessage("Copying Files from [" + fileLocation + "] to [" + destLocation + "]");

		String exceptionMessage = "";
		Path resultPath = null;

		retVal.put("FILE_COUNT", "0");

		List<File> files = null;
		int copyFileCount = 0;
		int fileCnt = 0;
		int i = 0;	
		int copied = 0;
		
		try {
			// A non-numeric count is only logged; copyFileCount stays 0 and the loop below copies
			// nothing, though FILE_COUNT is still reported.
			copyFileCount = Integer.parseInt(copyCnt);
		} catch (Exception ne) {
			addStatusMessage("Copy count invalid: " + copyCnt);
		}

		// The location is normalized here because the relative-path prefix cut below compares
		// against it in this normalized form.
		fileLocation = (fileLocation != null) ? FileUtil.makePathConsistant(fileLocation) : fileLocation;
		fileMask = (fileMask != null) ? FileUtil.makePathConsistant(fileMask) : fileMask;
		
		// Matching only runs when location, mask, destination and count are all non-empty; files
		// stays null otherwise, which skips the copy loop.
		if(fileLocation != null && fileMask != null && !fileLocation.isEmpty() && !fileMask.isEmpty() && 
				destLocation != null && !destLocation.isEmpty() && copyCnt != null && !copyCnt.isEmpty()) {
			try {
				
				// FileUtil is given the absolute form of the location and a FileFilter built from
				// the mask.
				List<Path> paths = FileUtil.filteredRecursiveFileList(Paths.get(fileLocation).toAbsolutePath().toString(), new FileFilter(fileMask, true));
				files = paths.stream().map(Path::toFile).collect(Collectors.toList());
				// getComparator falls back to newest-modified-first for a null or unknown sortBy.
				files.sort(getComparator(sortBy));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (files != null) {
				fileCnt = files.size();
				retVal.put("FILE_COUNT", "" + fileCnt);
			} else {
				retVal.put("FILE_COUNT", "0");
			}

		} else {  //all params not present, check error conditions
			if (fileLocation == null || fileLocation.isEmpty()) {
				addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE1_SET_FOR_FILE_UTILITY_PLUGIN"));	
			}

			if (fileMask == null || fileMask.isEmpty()) {
				addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE2_SET_FOR_FILE_UTILITY_PLUGIN"));
			}
		}	

		try {
		// files can be non-null only after the validated branch above, so destLocation is known to
		// be non-empty here.
		if (files != null) {
			// Creating the destination before the loop means the first copy does not fail for a
			// missing root.
			Files.createDirectories(Paths.get(destLocation));
			String relativePath = "";
			String finalDestPath = "";
			
			// Copies at most min(match count, requested count); a count of zero or below copies
			// nothing.
			while (i < fileCnt && i < copyFileCount) {
				try {
					Path p = files.get(i).toPath();
					relativePath = p.toString();
					
					relativePath = (relativePath != null) ? FileUtil.makePathConsistant(relativePath) : null;
					// Example: with location /data/in and a consistent file path
					// /data/in/sub/a.txt, the cut leaves /sub/a.txt and the slash strip below
					// gives sub/a.txt, so the subfolder is rebuilt under destLocation.
					if (relativePath != null && relativePath.startsWith(fileLocation)) {
						relativePath = relativePath.substring(fileLocation.length());
					}
					relativePath = (relativePath != null && relativePath.startsWith("/")) ? relativePath.substring(1) : relativePath;
					
					// A path that did not start with the location keeps its full form and is
					// appended under destLocation as it is.
					finalDestPath = destLocation + File.separator + relativePath;
					
					try {
						// Parent directories are created for each file so nested relative paths
						// can be copied; a failure here is printed and the copy itself then
						// reports the error.
						Files.createDirectories(Paths.get(finalDestPath).getParent());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					// REPLACE_EXISTING overwrites a destination file of the same name.
					resultPath = Files.copy(p, Paths.get(finalDestPath), StandardCopyOption.REPLACE_EXISTING );
				
					if(resultPath != null && Files.exists(resultPath)) {
						copied++;
						wfSession.getWfItemById(wfItemId).appendStatusMessage("File successfully copied to:  " + resultPath);	
					} else {
						wfSession.getWfItemById(wfItemId).appendStatusMessage("File Copy failed. " + exceptionMessage);	
					}
				} catch (UnsupportedOperationException uoe) {
					// Only the last exception text is kept; it is appended once as an error after
					// the loop, and the failure message inside the loop shows whatever text was
					// stored before it.
					exceptionMessage = "Exception: " + uoe.getMessage();
				} catch (FileAlreadyExistsException faee) {
					exceptionMessage = "FileAlreadyExistsException: " + faee.getMessage();				
				} catch (DirectoryNotEmptyException dnee) {
					exceptionMessage = "Exception: " + dnee.getMessage();
					dnee.printStackTrace();				
				} catch (IOException ioe) {
					exceptionMessage = "Exception: " + ioe.getMessage();
					ioe.printStackTrace();				
				} catch (SecurityException se) {
					exceptionMessage = "SecurityException: " + se.getMessage();
					se.printStackTrace();				
				}

				i++;	
			}
		}		
		} catch (Exception se) {
			exceptionMessage = "Exception: " + se.getMessage();
			se.printStackTrace();				
		}
		
		// COPY_COUNT counts copies whose target exists afterwards, not the loop passes.
		retVal.put("COPY_COUNT", "" + copied);
		retVal.put("REMAINING_COUNT", "0");
		// i is the number of files attempted; zero means nothing was tried, and REMAINING_COUNT
		// then stays "0".
		if(i == 0) {
			wfSession.getWfItemById(wfItemId).appendStatusMessage("No files were moved.");	
		} else {
			// Example: 10 matched, NUMBER_OF_FILES 3, all three copied: COPY_COUNT 3 and
			// REMAINING_COUNT 7.
			retVal.put("REMAINING_COUNT", "" + (fileCnt - copied));
			wfSession.getWfItemById(wfItemId).appendStatusMessage("Copied " + copied + " Files. Files remaining = " + (fileCnt - copied));
		}

		// Only one error message is written per run, carrying the most recent exception text.
		if(exceptionMessage.length() > 0) {
			appendErrorMessage(exceptionMessage);
		}
	}	
	
	/**
	 * Moves up to moveCnt files matching the mask in fileLocation into destLocation, flattening
	 * them by name, and reports FILE_COUNT, MOVE_COUNT and REMAINING_COUNT the same way the copy
	 * feature does.
	 */
	private void doFeature_MoveFiles(String fileLocation, String fileMask, String destLocation, String moveCnt, String sortBy) {
		wfSession.getWfItemById(wfItemId).appendStatusMessage("Moving Files from [" + fileLocation + "] to [" + destLocation + "]");

		String exceptionMessage = "";
		Path resultPath = null;

		retVal.put("FILE_COUNT", "0");

		File[] files = null;
		int moveFileCount = 0;
		int fileCnt = 0;
		int i = 0;	
		int moved = 0;
		
		try {
			// An unparsable count leaves moveFileCount at 0, so no file moves, though FILE_COUNT
			// is still set.
			moveFileCount = Integer.parseInt(moveCnt);
		} catch (Exception ne) {
			addStatusMessage("Move count invalid: " + moveCnt);
		}

		if(fileLocation != null && fileMask != null && !fileLocation.isEmpty() && !fileMask.isEmpty() && 
				destLocation != null && !destLocation.isEmpty() && moveCnt != null && !moveCnt.isEmpty()) {
			try {
				// getFilesSorted lists one directory level through File.listFiles; if the location
				// is not a directory, that listing is null and sorting it throws, which the catch
				// turns into a null files array.
				files = getFilesSorted(fileLocation, fileMask, sortBy);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (files != null) {
				fileCnt = files.length;
				retVal.put("FILE_COUNT", "" + fileCnt);
			} else {
				retVal.put("FILE_COUNT", "0");
			}

		} else {  //all params not present, check error conditions
			if (fileLocation == null || fileLocation.isEmpty()) {
				addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE1_SET_FOR_FILE_UTILITY_PLUGIN"));	
			}

			if (fileMask == null || fileMask.isEmpty()) {
				addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE2_SET_FOR_FILE_UTILITY_PLUGIN"));
			}
		}	

		try {
		if (files != null) {
			// Reached only when the validated branch produced files, so destLocation is non-empty.
			Files.createDirectories(Paths.get(destLocation));
		
			// Each file goes straight into destLocation under its own name; any subdirectory
			// structure is not kept.
			while (i < fileCnt && i < moveFileCount) {
				try {

					// REPLACE_EXISTING overwrites a destination file with the same name.
					resultPath = Files.move(Paths.get(files[i].getAbsolutePath()), Paths.get(destLocation + File.separator + files[i].getName()), StandardCopyOption.REPLACE_EXISTING );
				
					// A move counts only if the returned target exists afterwards.
					if(resultPath != null && Files.exists(resultPath)) {
						moved++;
						wfSession.getWfItemById(wfItemId).appendStatusMessage("File successfully moved to:  " + resultPath);	
					} else {
						wfSession.getWfItemById(wfItemId).appendStatusMessage("File Move failed. " + exceptionMessage);	
					}
				} catch (UnsupportedOperationException uoe) {
					exceptionMessage = "Exception: " + uoe.getMessage();
	
				} catch (FileAlreadyExistsException faee) {
					exceptionMessage = "FileAlreadyExistsException: " + faee.getMessage();
				
				} catch (DirectoryNotEmptyException dnee) {
					exceptionMessage = "Exception: " + dnee.getMessage();
					dnee.printStackTrace();
				
				} catch (AtomicMoveNotSupportedException amnse) {
					exceptionMessage = "Exception: " + amnse.getMessage();
					amnse.printStackTrace();
				
				} catch (NoSuchFileException nioe) {
					exceptionMessage = "File Not found Exception: " + nioe.getMessage();
					
				} catch (IOException ioe) {
					exceptionMessage = "Exception: " + ioe.getMessage();
					ioe.printStackTrace();
				
				} catch (SecurityException se) {
					exceptionMessage = "SecurityException: " + se.getMessage();
					se.printStackTrace();				
				}

				i++;	
			}
		}		
		} catch (Exception se) {
			exceptionMessage = "Exception: " + se.getMessage();
			se.printStackTrace();				
		}
		
		// MOVE_COUNT and REMAINING_COUNT follow the same arithmetic as the copy feature, e.g. 8
		// matched and 8 requested with one failure gives 7 and 1.
		retVal.put("MOVE_COUNT", "" + moved);
		retVal.put("REMAINING_COUNT", "0");
		if(i == 0) {
			wfSession.getWfItemById(wfItemId).appendStatusMessage("No files were moved.");	
		} else {
			// Files not attempted because of the count limit are included in REMAINING_COUNT along
			// with failed moves.
			retVal.put("REMAINING_COUNT", "" + (fileCnt - moved));
			wfSession.getWfItemById(wfItemId).appendStatusMessage("Moved " + moved + " Files. Files remaining = " + (fileCnt - moved));
		}

		if(exceptionMessage.length() > 0) {
			appendErrorMessage(exceptionMessage);
		}
	}

	/**
	 * Renames IN_VALUE1 to IN_VALUE2 through File.renameTo and reports the boolean outcome as a
	 * status message.
	 */
	private void doFeature_Rename(HashMap<String,String> args) {
		String from = args.get("IN_VALUE1");			
		String to = args.get("IN_VALUE2");

		wfSession.getWfItemById(wfItemId).appendStatusMessage("Renaming File from [" + from + "] to [" + to + "]");

		// Both arguments must be present, since the File constructor throws for a null path.
		File fromFile = new File(from);
		File toFile = new File(to);

		if (!fromFile.exists()) {
			wfSession.getWfItemById(wfItemId).appendStatusMessage("Cannot rename, 'from' file [" + from + "] does not exist");	
			return;
		}

		// renameTo returns false instead of throwing on failure, so no exception detail is
		// available for the status line.
		boolean renamed = fromFile.renameTo(toFile);

		if(!renamed) {
			wfSession.getWfItemById(wfItemId).appendStatusMessage("File Rename failed.");	
		} else {
			wfSession.getWfItemById(wfItemId).appendStatusMessage("File Rename was successful");	
		}
	}

	/**
	 * Deletes the entries of one directory level whose names pass the mask filter; unlike the
	 * other delete features, its validation failures propagate to execute's caller as
	 * BridgeGateException.
	 */
	private void doFeature_Delete(HashMap<String,String> args) throws BridgeGateException {
		// FILE_LOCATION is taken from the raw args here, without the session-variable expansion
		// execute applies.
		String fileLocation = args.get("FILE_LOCATION"); 
		fileLocation = (fileLocation != null) ? FileUtil.makePathConsistant(fileLocation) : fileLocation;
		
		String fileMask = args.get("FILE_NAME_MASK"); 
		fileMask = (fileMask != null) ? FileUtil.makePathConsistant(fileMask) : fileMask;

		wfSession.getWfItemById(wfItemId).appendStatusMessage("Deleting Files. Location: " + fileLocation + " File Mask: " + fileMask);

		// Blank or whitespace-only location and mask are rejected before any file-system access.
		if (fileLocation == null || fileLocation.trim().length() == 0) {
			throw new BridgeGateException(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
		}

		if (fileMask == null || fileMask.trim().length() == 0) {
			throw new BridgeGateException(LocalizedText.encodeKey("NO_MASK_SET_FOR_FILE_UTILITY_PLUGIN"));
		}

		File dir = new File(fileLocation);
		if (!dir.isDirectory() || !dir.canRead()) {
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
		}
        // The system-directory check runs after the readability check, so a missing system path is
        // reported as an invalid directory.
        if (isSystemDirectory(fileLocation)) { 
            throw new BridgeGateException(LocalizedText.encodeKey("SYSTEM_FILE_UTILITY_PLUGIN") + " " + fileLocation);
        }  

		// File.list covers only direct entries of dir; a FileFilter built from the mask and a true
		// flag picks the names.
		String[] files = dir.list(new FileFilter(fileMask, true));
        if(files != null) {
            retVal.put("FILE_COUNT", "" + files.length);

            for(int i = 0; i < files.length; i++) {
            	String status = "Success";
            	try {
            		// Each name is joined back onto the location, because File.list returns bare
            		// names.
            		File f = new File(fileLocation + File.separatorChar + files[i]);
            		boolean deleted = f.delete();
            		
            		if(!deleted)
            			status = "failed";
            	} catch(Exception ee) {
            		status = "failed. " + ee.getMessage(); 
            	}

            	// A non-empty directory matched by the mask is reported as "failed", since
            	// File.delete does not remove directories that still have entries.
            	wfSession.getWfItemById(wfItemId).appendStatusMessage("Deleting file: " + fileLocation + File.separatorChar + files[i] + " - " + status);
            }
        } else {
            wfSession.getWfItemById(wfItemId).appendStatusMessage("No Files found to delete. " +
                    "Location: " + fileLocation + " File Mask: " + fileMask);
            retVal.put("FILE_COUNT", "0");
        }		
	}	

	/**
	 * Stores the used share of the volume holding fileLocation as a whole-number percent in
	 * PERCENT_DISK_USED.
	 */
	protected void getDiskSpaceUsed(String fileLocation) throws BridgeGateException {
		int percentUsed = 0;

		try {
			wfSession.getWfItemById(wfItemId).appendStatusMessage("Checking Diskspace for: " + fileLocation);			
			File directory = new File(fileLocation);

			// "0" is written first so the key exists even when the lookup fails below.
			retVal.put("PERCENT_DISK_USED", "0");

		    // A blank location only logs an error and carries on; a null one makes the File
		    // constructor throw, and the outer catch logs that.
		    if (fileLocation == null || fileLocation.trim().length() == 0) {
		    	wfSession.getWfItemById(wfItemId).appendErrorMessage(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
			}
		    
		    // canRead on a path that is missing or empty is false, which routes to the
		    // unreadable-directory error.
		    directory = new File(fileLocation);
		    if (directory == null || !directory.canRead()) {
		    	wfSession.getWfItemById(wfItemId).appendErrorMessage("Unable to get disk space for drive " + fileLocation + " Directory not found or no readpermissions.");
		    } else {		    
		    	// Example: total 500 GB with 125 GB free gives used 375, 375/500 × 100 = 75,
		    	// stored as "75"; a total of 0 makes the ratio NaN, which Math.round turns into 0.
		    	double total = directory.getTotalSpace();
		    	double used = total - directory.getFreeSpace();
		    	percentUsed = (int)Math.round((used/total) * 100);
		    	retVal.put("PERCENT_DISK_USED", "" + percentUsed);
		    }
		} catch (Exception e) {
			wfSession.getWfItemById(wfItemId).appendErrorMessage("Unable to get disk space for drive " + fileLocation + " Exception" + e.getMessage());
		}	
	
		wfSession.getWfItemById(wfItemId).appendStatusMessage("Diskspace Percentage Usaged = " + percentUsed);
	}
	
	/**
	 * Removes every empty subdirectory below fileLocation, including ones that only become empty
	 * as their own empty children are removed, and keeps the starting directory itself.
	 */
	protected void deleteEmptyDirectories(String fileLocation) throws BridgeGateException {
		wfSession.getWfItemById(wfItemId).appendStatusMessage("Deleting Directories. Starting Location: " + fileLocation);

		// Throws for invalid or system directories; otherwise returns the directory, so the else
		// branch below is reached only if that method returns null.
		File directory = validateAndFetchDirectory(fileLocation);
		if (directory != null) {
			List<File> dirDeleted = new ArrayList<File>();
			// false for deleteSelfWhenEmpty keeps the starting directory even when everything
			// below it is removed.
			recursiveDelete(directory, true, 0, dirDeleted, false);
			// FILE_COUNT is the number of directories actually deleted, collected in dirDeleted by
			// the recursion.
			retVal.put("FILE_COUNT", "" + dirDeleted.size());
		} else {
			retVal.put("FILE_COUNT", "0");
		}
	}

	/**
	 * Depth-first walk that clears subdirectories before deciding on the current one, so a chain
	 * a/b/c of empty folders is removed from c upwards in a single pass; deleted directories are
	 * added to filesDeleted.
	 */
	private boolean recursiveDelete(File directory, boolean totalStatus, int recursionCount, 
			List<File> filesDeleted, boolean deleteSelfWhenEmpty) {
		// The post-increment compares the incoming depth, so a directory entered at depth d gives
		// its children d+1, and any directory entered deeper than MAX_RECURSION_COUNT (51 or more
		// below the start) is left alone and reports false.
		if (recursionCount++ > MAX_RECURSION_COUNT) {
			return false;
		}

		boolean success = true;
		// listFiles returns null when the directory can't be listed, which is handled just below.
		File[] children = directory.listFiles();
		if (children == null) {
			// the directory can't be listed, e.g. no read permission: leave it as it is
			return false;
		}
		// Regular files are skipped; only directories recurse, and each child is allowed to delete
		// itself.
		for (File child : children) {
			if (child.isDirectory()) {
				success &= recursiveDelete(child, totalStatus, recursionCount, filesDeleted, true);
			}
		}
		// Emptiness is checked after the children are processed, so a directory that held only
		// empty subdirectories has none left by now.
		if (deleteSelfWhenEmpty) {
			boolean deleted = deleteDirectoryIfEmpty(directory);
			if (deleted) {
				filesDeleted.add(directory);
			}
			success &= deleted;
		}
		// totalStatus is true on every call made in this class, so the result equals success;
		// deleteEmptyDirectories ignores it and uses the deleted list.
		return (totalStatus && success);
	}

	/**
	 * Deletes the directory only if listing it shows no entries, otherwise logs how many entries
	 * remain.
	 */
	private boolean deleteDirectoryIfEmpty(File directory) {
		File[] children = directory.listFiles();
		// Entries of any kind, files or subdirectories, count as content.
		if (children != null && children.length == 0) {
		  return deleteDirectory(directory);
		} else {		
			// The message uses "file" for exactly one entry and "files" for any other count.
			int childCount = children.length;
			addStatusMessage("Not Deleting directory: " + directory.getAbsolutePath() + " - " + 
					DIR_NOT_EMPTY + " contains: " + childCount + " " + (childCount > 1 ? "files" : "file"));
			return false;
		}
	}

	/**
	 * Deletes a directory through File.delete and logs "Success", "failed" or the exception text;
	 * the boolean result feeds the caller's success and deleted-list tracking.
	 */
	private boolean deleteDirectory(File directory) {
		String statusMessage = "";
		boolean status = false;
		try {
    			// File.delete removes only empty directories, which is why callers check emptiness
    			// first.
    			status = directory.delete();    			
    			statusMessage =  (status ? "Success" : "failed");
    		} catch(Exception ee) {
    			statusMessage = "failed. " + ee.getMessage(); 
    		}

    		addStatusMessage("Deleting directory: " + directory.getAbsolutePath() + " - " + statusMessage);		

		return status;
	}

    /**
     * True when fileLocation is the canonical controller root directory, a drive root or Windows
     * folder on C:, or a bare slash or backslash.
     */
    private boolean isSystemDirectory(String fileLocation) {
        boolean isBGRootDir = false;
        try {
            // Canonical paths make equivalent spellings of the root directory, with symbolic links
            // or ".." segments, compare equal.
            if (new File(BridgeGateController.getRootDir()).getCanonicalFile().toPath().equals(new File(fileLocation).getCanonicalFile().toPath())) {
                isBGRootDir = true;
            }
        } catch (Exception e) {
            isBGRootDir = false;
            Log.debug(this.getClass(), " isSystemDirectory() exception testing for BG Root Dir", e);
        }

		// These checks are case-insensitive text comparisons on the location as given, e.g.
		// "C:\Windows\Temp" matches the c:\windows prefix, and "/" matches only as an exact value.
		return (
			"c:\\".equalsIgnoreCase(fileLocation) ||
			"c:/".equalsIgnoreCase(fileLocation) ||
			fileLocation.toLowerCase().startsWith("c:\\windows") ||
			fileLocation.toLowerCase().startsWith("c:/windows") ||
			"\\".equalsIgnoreCase(fileLocation) ||
			"/".equalsIgnoreCase(fileLocation) ||
            isBGRootDir
			);	
	}

	/**
	 * Shared guard for the directory-removal features: returns the directory as a File, or throws
	 * for a blank, unreadable, non-directory or system location.
	 */
	private File validateAndFetchDirectory(String fileLocation) throws BridgeGateException {
		File directory = null;
		if(fileLocation == null || fileLocation.trim().length() == 0) {
			throw new BridgeGateException(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
		}

 		directory = new File(fileLocation);
		if(!directory.isDirectory() || !directory.canRead()) {
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
		}
		
		if (isSystemDirectory(fileLocation)) { 
			throw new BridgeGateException(LocalizedText.encodeKey("SYSTEM_FILE_UTILITY_PLUGIN") + " " + fileLocation);
		}	
		
		// No null is returned; every failure path throws before this line.
		return directory;
	}

	/**
	 * Short form used throughout to add a status line to the current workflow item.
	 */
	private void addStatusMessage(String message) {
		wfSession.getWfItemById(wfItemId).appendStatusMessage(message);


	}

	/**
	 * Applies the IN_VALUE1/IN_VALUE2 fallback rule shared with the listing and attribute
	 * features, then counts matches.
	 */
	private void doFeature_Count(String fileLocation, String fileMask, String inValue1, String inValue2) throws BridgeGateException {
		boolean usedArgs = true;
		if (fileLocation == null || fileMask == null) {
			//check if used: IN_VALUE1, IN_VALUE2		
			if ((fileLocation == null  || fileLocation.isEmpty()) && (inValue1 != null)) {
				fileLocation = inValue1;
			}											
			if ((fileMask == null  || fileMask.isEmpty()) && (inValue2 != null)) {
				fileMask = inValue2;
			}											
		} else {
			usedArgs = false;
		}
		
		doFeature_Count(fileLocation, fileMask, usedArgs);		
	}		
	
	/**
	 * Writes the number of scanned matches to FILE_COUNT; invalid or missing inputs leave "0" and
	 * add status messages only.
	 */
	private void doFeature_Count(String fileLocation, String fileMask, boolean usedArgs) throws BridgeGateException {
		retVal.put("FILE_COUNT", "0");
		if(fileLocation != null && fileMask != null && !fileLocation.isEmpty() && !fileMask.isEmpty()) {
			File dir = new File(fileLocation);
			if (!dir.isDirectory() || !dir.canRead()) {
				if (usedArgs) {
					addStatusMessage(LocalizedText.encodeKey("ERR_INVALID_IN_VALUE1_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);					
				} else {
					addStatusMessage(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
				}
				return;  
			}  

			String[] files = null;
			try {
				// A simple mask counts entries from a plain listing of one directory; any other
				// mask is scanned by DirectoryScanner, which can match in subdirectories.
				files = getScannedFileList(fileLocation, fileMask);
			} catch (Exception e) {
				e.printStackTrace();
				appendErrorMessage("Error Counting Files " + e.getMessage());
			}

			// A null listing, from an invalid directory or a caught scan failure, counts as zero.
			if(files != null) {
				retVal.put("FILE_COUNT", "" + files.length);
			} else {
				retVal.put("FILE_COUNT", "0");
			}
		} else {  //all params not present, check error conditions
			if (usedArgs) {
				if (fileLocation == null || fileLocation.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE1_SET_FOR_FILE_UTILITY_PLUGIN"));	
				}

				if (fileMask == null || fileMask.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE2_SET_FOR_FILE_UTILITY_PLUGIN"));
				}
			} else {
				if (fileLocation == null || fileLocation.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
				}

				if (fileMask == null || fileMask.isEmpty()) {
					addStatusMessage(LocalizedText.encodeKey("NO_MASK_SET_FOR_FILE_UTILITY_PLUGIN"));
				}
			}
		}	
	}

	/**
	 * Counts distinct file names that occur more than once below fileLocation, ignoring the
	 * directories they sit in, and returns those names as CSV in OUT_VALUE1.
	 */
	private void  checkDuplicates(String fileLocation,String fileMask) throws BridgeGateException {
		if(fileLocation != null && fileMask != null) {
			if (fileLocation.trim().length() == 0) {
				throw new BridgeGateException(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
			}
			
			File dir = new File(fileLocation);
			if (!dir.isDirectory() || !dir.canRead()) {
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
			}

			Set<String> duplicates = new HashSet<>();
			Set<String> filenames = new HashSet<>();

			// Names come back relative to fileLocation, possibly with subdirectory parts.
			String[] files = getWithDirectoryScanner(fileLocation, fileMask);

			// Only the part after the last "/" is kept, or after the last "\" if there is no "/",
			// so a/x.txt and b/x.txt both reduce to x.txt.
			for(String fileName : files) {
				if(fileName.contains("/")) {
					fileName = fileName.substring( fileName.lastIndexOf("/") + 1, fileName.length());
				} else if(fileName.contains("\\")) {
					fileName = fileName.substring( fileName.lastIndexOf("\\") + 1, fileName.length());
				}

				// Set.add returns false for a name already seen, which marks it as a duplicate.
				boolean duplicate = !filenames.add(fileName);
				if (duplicate) {
					duplicates.add(fileName);
				}
			}

			// The count is of distinct names: three copies of x.txt and two of y.txt give 2, not
			// 3.
			int numberOfDuplicates = duplicates.size();
			addStatusMessage("Duplicates found: " + numberOfDuplicates);

			retVal.put("FILE_COUNT", "" + numberOfDuplicates);
			// Names appear in HashSet iteration order, which carries no particular sequence.
			String output = convertToCsv(duplicates);

			retVal.put("OUT_VALUE1", "" + output);
		}
	}

	/**
	 * Lists the direct entries of one directory that pass the wildcard mask and sorts them with
	 * getComparator(sortBy); a location that is not a listable directory makes listFiles return
	 * null, and sorting that throws.
	 */
	public static File[] getFilesSorted(String fileLocation, String fileMask, String sortBy) {
		File directory = new File(fileLocation);
		File[] files = directory.listFiles(new WildcardFileFilter(fileMask));		
		Comparator c = getComparator(sortBy);
		Arrays.sort(files, c);
		
		return files;
	}

	/**
	 * Maps a SORT_BY value, compared case-insensitively, to a Commons IO file comparator; null or
	 * an unrecognized value gives newest-modified-first.
	 */
	public static Comparator getComparator(String sortBy) {
		// The default is written before the chain, so values matching no branch keep it.
		Comparator c = LastModifiedFileComparator.LASTMODIFIED_REVERSE;
		if (sortBy == null || sortBy.equalsIgnoreCase("LASTMODIFIED_COMPARATOR_DESC")) {
			c = LastModifiedFileComparator.LASTMODIFIED_REVERSE;
		}
		else if (sortBy.equalsIgnoreCase("LASTMODIFIED_COMPARATOR_ASC")) {
			c = LastModifiedFileComparator.LASTMODIFIED_COMPARATOR;
		}
		else if (sortBy.equalsIgnoreCase("EXTENSION_COMPARATOR_ASC")) {
			c = ExtensionFileComparator.EXTENSION_COMPARATOR;
		}
		else if (sortBy.equalsIgnoreCase("EXTENSION_COMPARATOR_DESC")) {
			c = ExtensionFileComparator.EXTENSION_REVERSE;
		}
		else if (sortBy.equalsIgnoreCase("NAME_COMPARATOR_ASC")) {
			c = NameFileComparator.NAME_COMPARATOR;
		}
		else if (sortBy.equalsIgnoreCase("NAME_COMPARATOR_DESC")) {
			c = NameFileComparator.NAME_REVERSE;
		}
		else if (sortBy.equalsIgnoreCase("NAME_INSENSITIVE_COMPARATOR_ASC")) {
			c = NameFileComparator.NAME_INSENSITIVE_COMPARATOR;
		}
		else if (sortBy.equalsIgnoreCase("NAME_INSENSITIVE_COMPARATOR_DESC")) {
			c = NameFileComparator.NAME_INSENSITIVE_REVERSE;
		}
		else if (sortBy.equalsIgnoreCase("EXTENSION_COMPARATOR_ASC")) {
			c = ExtensionFileComparator.EXTENSION_INSENSITIVE_COMPARATOR;
		}
		else if (sortBy.equalsIgnoreCase("EXTENSION_COMPARATOR_DESC")) {
			c = ExtensionFileComparator.EXTENSION_INSENSITIVE_REVERSE;
		}
		else if (sortBy.equalsIgnoreCase("SIZE_COMPARATOR_ASC")) {
			c = SizeFileComparator.SIZE_COMPARATOR;
		}
		else if (sortBy.equalsIgnoreCase("SIZE_COMPARATOR_DESC")) {
			c = SizeFileComparator.SIZE_REVERSE;		
		}
		return c;
	}

	/**
	 * Runs an Ant DirectoryScanner from fileLocation with the mask as include pattern,
	 * case-insensitive and with .ssh folders excluded, and returns matching file names relative to
	 * fileLocation.
	 */
	public static String[] getWithDirectoryScanner(String fileLocation, String fileMask) {
		DirectoryScanner recScan = new DirectoryScanner();

		// The second slot starts empty and is filled only for masks ending in ".*".
		String[] fileMaskList = {fileMask, ""};
		// Removing ".*" adds an extension-less pattern, e.g. "report.*" also includes "report",
		// and "*.*" also includes "*".
		if(fileMask.endsWith(".*")) {
			fileMaskList[1] = fileMask.substring(0, fileMask.length() - 2);
		}

		recScan.setIncludes(fileMaskList);
		recScan.setBasedir(fileLocation);
		// Case-insensitive matching lets "*.csv" also match files ending in ".CSV".
		recScan.setCaseSensitive(false);
		// Any path containing a .ssh directory is left out of the results, whatever the include
		// patterns.
		String[] excludes = {"**/.ssh/**"};
		recScan.setExcludes(excludes);
		recScan.scan();
		String[] files = recScan.getIncludedFiles();

		return files;
	}


	/**
	 * Joins the set's entries with commas and drops the trailing one, e.g. {a, b} gives "a,b" and
	 * an empty set gives "".
	 */
	protected String convertToCsv(Set<String> convert)
	{
		StringBuilder sb = new StringBuilder();
		for (String s : convert) {
			sb.append(s).append(',');
		}
		// Skipped for an empty set, where there is no trailing comma to remove.
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 * Default list of output keys, used when no plugin configuration is available or the FEATURE
	 * value matches no known feature.
	 */
	public ArrayList<String> getOutboundMapNames() {
		ArrayList<String> outboundMapNames = new ArrayList<String>();
		outboundMapNames.add("FILE_COUNT");
		outboundMapNames.add("OUT_VALUE1");
		outboundMapNames.add("FILE_FOUND");
		outboundMapNames.add("CREATED_DATE");
		outboundMapNames.add("MODIFIED_DATE");
		outboundMapNames.add("FILE_LOCATION");
		outboundMapNames.add("FILENAME");
		outboundMapNames.add("FILE_SIZE");
		return outboundMapNames;
	}

	/**
	 * Default argument list: a FEATURE drop-down offering every feature, followed by the generic
	 * location, mask and IN_VALUE arguments as plain names.
	 */
	public ArrayList<?> getInboundArgumentNames() {
		ArrayList<Object> inboundArgumentNames = new ArrayList<Object>();

		// FEATURE goes first so that its drop down appears first
		inboundArgumentNames.add(new PluginInboundArg("FEATURE",new String[] {"Get File Attributes",
				"File Count", "Get File Name Listing","Copy Files", "Move File", "Move Files", "Delete File", "Rename File", "Delete Empty Directories", "Check For Duplicate Files", "Delete Directory","Delete Old Files", "Get Percent Disk Space Used"}));
		// Plain strings and PluginInboundArg objects share one list; the host has to accept both
		// element types.
		inboundArgumentNames.add("FILE_LOCATION");
		inboundArgumentNames.add("FILE_NAME_MASK");	
		inboundArgumentNames.add("IN_VALUE1");
		inboundArgumentNames.add("IN_VALUE2");
		return inboundArgumentNames;
	}
	
	public String[] getScannedFileList(String fileLocation, String fileMask) throws Exception
	{
		String[] fileNames = null;
		// isSimpleFileMask calls contains on the mask, so the mask must be non-null; callers check
		// this first.
		if (isSimpleFileMask(fileMask)) {
			// simple file mask: plain directory listing
			fileNames = getWithDirectoryListing(fileLocation, fileMask);
		} else {
			// any other file mask goes through the DirectoryScanner
			fileNames = getListWithDirectoryScanner(fileLocation, fileMask);
		}
		
		return fileNames;
	}
	
	/**
	 * Includes every ";"-separated pattern of the mask, scans case-insensitively with .ssh folders
	 * excluded, and returns names relative to fileLocation; a scan failure is logged and thrown
	 * again.
	 */
	protected String[] getListWithDirectoryScanner(String fileLocation, String fileMask) throws Exception
	{
		DirectoryScanner recScan = new DirectoryScanner();
		//to include a list of files, use ;
		String[] fileMaskList = fileMask.split(";");
		// When the whole mask ends in ".*", one extra include is added: the whole mask with its
		// last two characters removed, e.g. "data.*" yields patterns "data.*" and "data".
		if(fileMask.endsWith(".*")) {
			String[] newFileList = new String[fileMaskList.length+1];
			System.arraycopy(fileMaskList, 0, newFileList, 0, fileMaskList.length);
			fileMaskList = newFileList;
			fileMaskList[fileMaskList.length-1] = fileMask.substring(0, fileMask.length() - 2);
		}
		// setBasedir must run before scan, since the included names are resolved against it.
		recScan.setIncludes(fileMaskList);
		recScan.setBasedir(fileLocation);
		recScan.setCaseSensitive(false);
		
		// the .ssh dir is always excluded, whatever the file mask
		String[] excludes = { "**/.ssh/**" };
		recScan.setExcludes(excludes);
		try{
			// The exception is logged with the localized invalid-directory text and rethrown, so
			// callers see the original failure.
			recScan.scan();
		}catch (Exception e) {
			String message = LocalizedText.getLocalizedString("ERR_INVALID_DIR") + " "  + fileLocation;
			Log.error(this.getClass(), message);
			throw e;
		}
		
		// Returned names are relative to the base directory and can include subdirectory parts
		// when a pattern contains "**".
		String[] files = recScan.getIncludedFiles();
		
		return files;
	}	
	
	/**
	 * Lists the direct entries of fileLocation accepted by a WildcardFileFilter for the mask;
	 * returns null and logs an error when the location is not a directory.
	 */
	protected String[] getWithDirectoryListing(String fileLocation, String fileMask)
	{
		String[] files = null;
		File directory = new File(fileLocation);
		if(directory.isDirectory()) {
			// Only names are returned, not full paths; callers join them back onto fileLocation.
			files = directory.list(new WildcardFileFilter(fileMask, false, true));
		} else {
			String message = LocalizedText.getLocalizedString("ERR_INVALID_DIR") + " "  + fileLocation;
			Log.error(this.getClass(), message);
		}		
		return files;
	}	
	
	/**
	 * A mask is simple only without ";" and when it is "*." plus exactly three lowercase letters
	 * or "*": "*.csv" and "*.*" qualify, but "*.CSV", "*.json" and "data*.csv" do not.
	 */
	protected boolean isSimpleFileMask(String fileMask) {
		if (fileMask.contains(";")) {  // just simple filemask allowed
			return false;
		}
		
		// matches '*.' followed by either three lowercase letters a-z or a single '*',
		//   i.e., '*.doc', '*.xls', '*.csv', '*.*'
		return fileMask.matches("^\\*\\.([a-z]{3}|\\*)");
	}

	/**
	 * Narrows the argument list to what the configured FEATURE uses; the FEATURE drop-down comes
	 * first, then that feature's fields, and an unknown FEATURE value falls back to the full
	 * default list.
	 */
	public ArrayList getInboundArgumentNames(Plugin plugin) {
		ArrayList<Object> inboundArgumentNames = new ArrayList<Object>();
		// Without a plugin, an inbound field list or a FEATURE field, the default list is
		// returned.
		if(plugin != null && plugin.getInboundFieldList() != null && hasFeature(plugin.getInboundFieldList())) {
			inboundArgumentNames.add(new PluginInboundArg("FEATURE",new String[] {"Get File Attributes",
					"File Count", "Get File Name Listing","Copy Files", "Move File", "Move Files", "Delete File", "Rename File", "Delete Empty Directories", "Check For Duplicate Files", "Delete Directory","Delete Old Files", "Get Percent Disk Space Used"}));

			// getInValue returns "" when no matching field exists; that matches no branch and
			// selects the default list.
			String inValue = getInValue("FEATURE", plugin.getInboundFieldList());
			if ("Check For Duplicate Files".equals(inValue)) {
				inboundArgumentNames.add("FILE_LOCATION");
			} else if ("Delete File".equals(inValue)) {
				inboundArgumentNames.add("FILE_LOCATION");
				inboundArgumentNames.add("FILE_NAME_MASK");	
			} else if ("Delete Old Files".equals(inValue)) {
				inboundArgumentNames.add("FILE_LOCATION");
				inboundArgumentNames.add("FILE_NAME_MASK");
				inboundArgumentNames.add("HOURS_OLDER_THAN");				
			} else if ("Delete Empty Directories".equals(inValue)) {
				inboundArgumentNames.add("FILE_LOCATION");
			} else if ("File Count".equals(inValue)) {
				inboundArgumentNames.add("FILE_LOCATION");
				inboundArgumentNames.add("FILE_NAME_MASK");							
			} else if ("Get File Name Listing".equals(inValue)) {
				inboundArgumentNames.add("FILE_LOCATION");
				inboundArgumentNames.add("FILE_NAME_MASK");					
				inboundArgumentNames.add(new PluginInboundArg("FILTER_TYPE",new String[] {"NONE", "FILES_OLDER_THAN", "FILES_NEWER_THAN"}));					
				inboundArgumentNames.add("X_NUMBER_OF_MINUTES_AGO");
			} else if ("Get File Attributes".equals(inValue)) {
				inboundArgumentNames.add("FILE_LOCATION");
				inboundArgumentNames.add("FILE_NAME_MASK");					
			} else if ("Move File".equals(inValue)) {
				inboundArgumentNames.add("IN_VALUE1");
				inboundArgumentNames.add("IN_VALUE2");												
			} else if ("Copy Files".equals(inValue)) {
				inboundArgumentNames.add("FILE_LOCATION");
				inboundArgumentNames.add("FILE_NAME_MASK");	
				inboundArgumentNames.add("DESTINATION_LOCATION");	
				inboundArgumentNames.add("NUMBER_OF_FILES");
				inboundArgumentNames.add(new PluginInboundArg("SORT_BY",new String[] {"LASTMODIFIED_COMPARATOR_ASC","LASTMODIFIED_COMPARATOR_DESC","EXTENSION_COMPARATOR_ASC","EXTENSION_COMPARATOR_DESC", "NAME_COMPARATOR_ASC", "NAME_COMPARATOR_DESC", "NAME_INSENSITIVE_COMPARATOR_ASC", "NAME_INSENSITIVE_COMPARATOR_DESC", "SIZE_COMPARATOR_ASC", "SIZE_COMPARATOR_DESC"}));
			} else if ("Move Files".equals(inValue)) {
				inboundArgumentNames.add("FILE_LOCATION");
				inboundArgumentNames.add("FILE_NAME_MASK");	
				inboundArgumentNames.add("DESTINATION_LOCATION");	
				inboundArgumentNames.add("NUMBER_OF_FILES");
				inboundArgumentNames.add(new PluginInboundArg("SORT_BY",new String[] {"LASTMODIFIED_COMPARATOR_ASC","LASTMODIFIED_COMPARATOR_DESC","EXTENSION_COMPARATOR_ASC","EXTENSION_COMPARATOR_DESC", "NAME_COMPARATOR_ASC", "NAME_COMPARATOR_DESC", "NAME_INSENSITIVE_COMPARATOR_ASC", "NAME_INSENSITIVE_COMPARATOR_DESC", "SIZE_COMPARATOR_ASC", "SIZE_COMPARATOR_DESC"}));
			} else if ("Rename File".equals(inValue)) {
				inboundArgumentNames.add("IN_VALUE1");
				inboundArgumentNames.add("IN_VALUE2");												
			} else if ("Delete Directory".equals(inValue)) {
				inboundArgumentNames.add("FILE_LOCATION");		
			} else if ("Get Percent Disk Space Used".equals(inValue)) {
				inboundArgumentNames.add("FILE_LOCATION");
			} else {
				// The FEATURE entry added above is discarded here, because the default list
				// already has its own.
				inboundArgumentNames = (ArrayList<Object>) getInboundArgumentNames();
			}
		} else {
			inboundArgumentNames = (ArrayList<Object>) getInboundArgumentNames();
		}
		return inboundArgumentNames;
	}

	/**
	 * Narrows output keys to those the configured FEATURE writes; features that write nothing,
	 * such as Move File or Rename File, get an empty list, and unknown values get the default
	 * list.
	 */
	public ArrayList getOutboundMapNames(Plugin plugin) {
		ArrayList<String> outboundMapNames = new ArrayList<String>();
		// Same gate as the inbound variant: without a FEATURE field the default output list is
		// used.
		if(plugin != null && plugin.getInboundFieldList() != null && hasFeature(plugin.getInboundFieldList())) {
			String inValue = getInValue("FEATURE", plugin.getInboundFieldList());
			if ("Check For Duplicate Files".equals(inValue)) {
				outboundMapNames.add("FILE_COUNT");
				outboundMapNames.add("OUT_VALUE1");
			} else if ("Delete File".equals(inValue)) {
				outboundMapNames.add("FILE_COUNT");
			} else if ("Delete Empty Directories".equals(inValue)) {
				outboundMapNames.add("FILE_COUNT");
			} else if ("Delete Old Files".equals(inValue)) {
				outboundMapNames.add("FILE_COUNT");			
			} else if ("File Count".equals(inValue)) {
				outboundMapNames.add("FILE_COUNT");
			} else if ("Get File Name Listing".equals(inValue)) {
				outboundMapNames.add("FILE_COUNT");
				outboundMapNames.add("FILE_FOUND");
				outboundMapNames.add("FILENAME_LISTING");
				outboundMapNames.add("FILEPROPS_LISTING");
			} else if ("Get File Attributes".equals(inValue)) {
				outboundMapNames.add("FILE_COUNT");
				outboundMapNames.add("FILE_FOUND");
				outboundMapNames.add("CREATED_DATE");
				outboundMapNames.add("MODIFIED_DATE");
				outboundMapNames.add("FILE_LOCATION");
				outboundMapNames.add("FILENAME");
				outboundMapNames.add("FILE_SIZE");
			} else if ("Move File".equals(inValue)) {
				// nothing to do
			} else if ("Copy Files".equals(inValue)) {
				outboundMapNames.add("COPY_COUNT");
				outboundMapNames.add("FILE_COUNT");				
				outboundMapNames.add("REMAINING_COUNT");	
			} else if ("Move Files".equals(inValue)) {
				outboundMapNames.add("MOVE_COUNT");
				outboundMapNames.add("FILE_COUNT");				
				outboundMapNames.add("REMAINING_COUNT");
			} else if ("Rename File".equals(inValue)) {
				// nothing to do
			} else if ("Get Percent Disk Space Used".equals(inValue)) {
				outboundMapNames.add("PERCENT_DISK_USED");
			} else if ("Delete Directory".equals(inValue)) {
				// nothing to do
			} else {
				// An unrecognized FEATURE value also falls back to the default output list.
				outboundMapNames = getOutboundMapNames();
			}
		} else {
			outboundMapNames = getOutboundMapNames();
		}
		return outboundMapNames;
	}

	/**
	 * True as soon as any Field in the list has the arg name FEATURE; non-Field elements are
	 * skipped.
	 */
	private boolean hasFeature(List<Object> inboundFieldList) {
		boolean hasFeature = false;
		for (Object inboundField : inboundFieldList) {
			if (inboundField instanceof Field) {
				if ("FEATURE".equals((((Field) inboundField).getArgName()))) {
					hasFeature = true;
					break;
				}
			}
		}
		return hasFeature;
	} 
	
	/**
	 * Returns the value of the first Field whose arg name matches, or "" when none does; the local
	 * name retVal only hides the output-map field inside this method.
	 */
	private String getInValue(String argName, List<Object> inboundFieldList) {
		String retVal = "";
		for (Object inboundField : inboundFieldList) {
			if (inboundField instanceof Field) {
				if (argName.equals((((Field) inboundField).getArgName()))) {
					retVal = ((Field) inboundField).getValue();
					break;
				}
			}
		}
		return retVal;		
	}
	
	/**
	 * Builds a FileProps for a regular file from its basic attributes; returns null for
	 * non-regular files, for a null path or when reading fails.
	 */
	public FileProps getFilePropertiesFromPath(Path path, Instant now) {
		FileProps fp = null;
		try {
			if (path != null) {
				BasicFileAttributeView bv = Files.getFileAttributeView(path, BasicFileAttributeView.class);
				BasicFileAttributes ba = bv.readAttributes();

				// Directories and other non-regular entries produce null, which the listing still
				// adds to its list.
				if (ba != null && ba.isRegularFile()) {
					LocalDateTime created = LocalDateTime.ofInstant(Instant.ofEpochMilli(ba.creationTime().toMillis()), ZoneId.systemDefault());
					Instant lastModifiedTimeInstant = Instant.ofEpochMilli(ba.lastModifiedTime().toMillis());
					LocalDateTime lastModified = LocalDateTime.ofInstant(lastModifiedTimeInstant, ZoneId.systemDefault());
					// now is passed in by the caller so every file in a listing is measured
					// against the same instant.
					Duration difference = Duration.between(now,lastModifiedTimeInstant);
					// The absolute value makes the age positive for timestamps after now as well,
					// e.g. a file modified 90 seconds before now, or 90 seconds after it, gets 90.
					long fileAgeInSeconds = Math.abs(difference.toSeconds());							
					// The constructor takes the last-modified time before the created time, so the
					// argument order here has to match it.
					fp = new FileProps(path.getFileName().toString(), 
									   FileUtil.makePathConsistant(path.getParent().toFile().getCanonicalPath()), 
									   lastModified.format(dtf), 
									   created.format(dtf), 
									   ba.size(), 
									   getFileType(path), 
									   fileAgeInSeconds);
				}
			}
		} catch(Exception e) {
			fp = null;
			e.printStackTrace();
		}			
		
		return fp;
	}
	
	/**
	 * Returns the upper-cased format short name from FormatIdentification, falls back to
	 * FileUtil's Tika detection when that is null or empty, and gives "TXT" when identification
	 * throws.
	 */
	private String getFileType(Path path) {
		String fileType = "TXT";
		try{
			if (path != null) {
				// A null description keeps the "TXT" default in place, but that default is not
				// empty, so Tika is then skipped.
				FormatDescription fd = FormatIdentification.identify(path.toFile());
				if (fd != null) {
					fileType = fd.getShortName();
				}
		
				// The Tika fallback runs only when identification produced a null or empty short
				// name.
				if (fileType == null || fileType.isEmpty()) {
					fileType = FileUtil.getFileTypeFromTika(path.toFile());
				}
			}
		} catch (Exception e) {
			fileType = "TXT";
			e.printStackTrace();
		}

		// Upper-casing makes the type consistent with the "TXT" default whatever case the
		// detectors return.
		return fileType.toUpperCase();
	}	

	
	
	// Simple inner class for populating JSON objects to return
	private class FileProps implements Serializable {
		/**
		 * One file entry in the FILEPROPS_LISTING JSON array; Jackson writes it through the
		 * getters below, and the field defaults apply only to values the constructor does not set.
		 */
		private String fileName = null;
		private String filePath = null;
		private String createdTime = null;
		private String lastModifiedTime = null;		
		private long fileSize = -1;
		private String type = "TXT";
		private long fileAgeInSeconds = 0;

		/**
		 * The parameter order (last-modified before created) differs from the field declaration
		 * order, so callers must pass values by position carefully.
		 */
		public FileProps(String fileNm, String fPath, String _lastModifiedTime, String _createdTime, long fSize, String _type, long _ageInSeconds) {
			fileName = fileNm;
			filePath = fPath;
			lastModifiedTime = _lastModifiedTime;		
			createdTime = _createdTime;
			fileSize = fSize;	
			type = _type;	
			fileAgeInSeconds = _ageInSeconds;
		}
		
		/**
		 * Age in seconds as an absolute distance from the listing's reference instant; never
		 * negative.
		 */
		public long getFileAgeInSeconds() {		
			return fileAgeInSeconds;
		}
		
		public void setFileAgeInSeconds(long fileAgeInSeconds) {
			this.fileAgeInSeconds = fileAgeInSeconds;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public String getCreatedTime() {
			return createdTime;
		}

		public void setCreatedTime(String createdTime) {
			this.createdTime = createdTime;
		}

		public String getLastModifiedTime() {
			return lastModifiedTime;
		}

		public void setLastModifiedTime(String lastModifiedTime) {
			this.lastModifiedTime = lastModifiedTime;
		}

		public long getFileSize() {
			return fileSize;
		}

		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}


	}


}
