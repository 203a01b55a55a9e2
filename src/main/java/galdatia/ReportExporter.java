/*
 * Builds user reports from the SQLite users table and sends them to a chat through MenuSender. The
 * two query strings select the same eight columns: one selects every user with an address other
 * than 'none', the other users in both group and channel with step at least '15'. Either can be
 * passed as the query. exportCsv writes one comma-separated line per row with no header.
 * exportExcel writes an .xls workbook with a styled header, splits rows across sheets and appends
 * totals taken from UserDatabase. Both name the file by the current minute and report failures to
 * the chat as a message.
 */
package galdatia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

public class ReportExporter {
	static String allUsersQuery = "SELECT id, ethAddr, referral, balance, totalInvited, inGroup, name, username FROM \"users\" WHERE ethAddr<>'none';";
	static String activeUsersQuery = "SELECT id, ethAddr, referral, balance, totalInvited, inGroup, name, username FROM \"users\" WHERE inGroup='1' AND inChannel='1' AND step>='15';";

	/**
	 * Writes report_<yyyy_MM_dd_HH_mm>.csv in the working directory, so two exports in the same
	 * minute share one file. result collects every written line only to tell whether any row was
	 * exported: the file is sent only then, and otherwise the user gets the empty-database
	 * message.
	 */
	public static void exportCsv(long userId, String query) {
		String result = "";
		
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		String date = sdf.format(cal.getTime());
		String csv = "report_" + date + ".csv";
		File outputFile = new File(csv);
		
		try {
			PrintWriter writer = new PrintWriter(outputFile, "UTF-8");
			Class.forName("org.sqlite.JDBC");
			Statement statement = UserDatabase.connection.createStatement();
			ResultSet rs = statement.executeQuery(query);
			
			while (rs.next()) {
				Long id = 0L;
				try {
					// The id is read as text and parsed, and a row whose id does not parse is
					// skipped entirely.
					id = Long.parseLong(rs.getString("id"));
				}catch(Exception ex) {
					continue;
				}
				// Commas are removed from referral, address, name and username because they would
				// split the field.
				String referral = rs.getString("referral").replace(",", "");
				// 'none' and empty values become readable placeholders in the referral and
				// username columns.
				if (referral.equals("none") || referral.equals("")) {
					referral = "No Ref";
				}
				String username = rs.getString("username").replace(",", "");
				if (username.equals("none") || username.equals("")) {
					username = "No Username";
				}
				String ethAddr = rs.getString("ethAddr").replace(",", "");
				String name = rs.getString("name").replace(",", "");
				String balance = rs.getDouble("balance") + "";
				balance = balance.replace(",", ".");
				String invited = rs.getInt("totalInvited") + "";
				// Column order is id, referral, address, balance, invited, name, username, which
				// differs from the Excel layout.
				String line = id + "," + referral + "," + ethAddr + "," + balance + "," + invited + "," + name + "," + username;
				writer.println(line);
				result = result + line + "\n";
			}
			rs.close();
			statement.close();
			// The writer is closed before sending so its buffered lines are on disk when the file
			// is uploaded.
			writer.close();	

			if (!result.equals("")) {
				MenuSender.sendFileDocument(BotHandler.bot, userId, outputFile);
				Logger.log("CSV File sent!");
			}else{
				String message = "<b>Error while exporting csv file!</b>\n\nPlease make sure you have at least one record into the DataBase.";
				MenuSender.sendTextMessage(BotHandler.bot, userId, message);
			}

		}catch(Exception ex) {
			Logger.log("Error exporting csv file: " + ex);
			MenuSender.sendTextMessage(BotHandler.bot, userId, "<b>Error while exporting csv file!</b>\n\nPlease try again!");
		}
		
	}
	
	/**
	 * Runs the same kind of query with a different layout. Columns are ID, address, balance, name,
	 * username, invited and inviter, and numbers are kept as numeric cells. rowCount is the next
	 * row index on the current sheet, with row 0 as the header. endRowIndex counts the rows read
	 * for that sheet, and rowPage numbers the sheets.
	 */
	public static void exportExcel(long userId, String query) {
		//User Details Excel
		try{
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
			String date = sdf.format(cal.getTime());
			String xls = "report_" + date + ".xls";

			int rowCount = 1;
			int endRowIndex = 0;
			int rowPage = 1;
			
			HSSFWorkbook workbook = new HSSFWorkbook();
			Class.forName("org.sqlite.JDBC");
			Statement statement = UserDatabase.connection.createStatement();
			ResultSet rs = statement.executeQuery(query);
			
			//Users
            HSSFSheet sheet = workbook.createSheet("Page "+rowPage);
			// Widths are in 1/256ths of a character, so 12500 gives the address column about 48
			// characters.
			sheet.setColumnWidth(0, 4000);
			sheet.setColumnWidth(1, 12500);
			sheet.setColumnWidth(2, 3000);
			sheet.setColumnWidth(3, 5000);
			sheet.setColumnWidth(4, 5500);
			sheet.setColumnWidth(5, 3000);
			sheet.setColumnWidth(6, 4000);
            HSSFRow rowhead = sheet.createRow(0);
            
            // headerFont is shared by the header cells and later by the totals labels.
            Font headerFont = workbook.createFont();
            headerFont.setFontHeightInPoints((short) 14);
            headerFont.setFontName("Courier New");
            headerFont.setBold(true);
            
            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(headerFont);
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            
            Cell cell0 = rowhead.createCell(0);
	        cell0.setCellValue("ID");
	        cell0.setCellStyle(headerStyle);
	        Cell cell1 = rowhead.createCell(1);
	        cell1.setCellValue("ETH ADDRESS");
	        cell1.setCellStyle(headerStyle);
	        
	        Cell cell2 = rowhead.createCell(2);
	        cell2.setCellValue("BALANCE");
	        cell2.setCellStyle(headerStyle);
	        
	        Cell cell3 = rowhead.createCell(3);
	        cell3.setCellValue("NAME");
	        cell3.setCellStyle(headerStyle);
	        
	        Cell cell4 = rowhead.createCell(4);
	        cell4.setCellValue("USERNAME");
	        cell4.setCellStyle(headerStyle);
	        
	        Cell cell5 = rowhead.createCell(5);
	        cell5.setCellValue("INVITED");
	        cell5.setCellStyle(headerStyle);
	        
	        Cell cell6 = rowhead.createCell(6);
	        cell6.setCellValue("INVITED BY");
	        cell6.setCellStyle(headerStyle);
	        
	        
			rowCount = 1;
            HSSFCellStyle dataStyle = workbook.createCellStyle();
            dataStyle.setAlignment(HorizontalAlignment.CENTER);
			while (rs.next()) {
				// The .xls format allows 65536 rows per sheet, so after 65500 rows a new sheet
				// "Page N" is started with the same widths and header, and rowCount restarts at 1.
				// For example, the 65501st row lands on row 1 of Page 2.
				if (endRowIndex == 65500) {
					System.out.println("max row page "+rowPage);
					endRowIndex = 0;
					rowPage = rowPage + 1;
					sheet = workbook.createSheet("Page "+rowPage);
					sheet.setColumnWidth(0, 4000);
					sheet.setColumnWidth(1, 12500);
					sheet.setColumnWidth(2, 3000);
					sheet.setColumnWidth(3, 5000);
					sheet.setColumnWidth(4, 5500);
					sheet.setColumnWidth(5, 3000);
					sheet.setColumnWidth(6, 4000);
		            HSSFRow rhead = sheet.createRow(0);
		             
		            Cell c0 = rhead.createCell(0);
			        c0.setCellValue("ID");
			        c0.setCellStyle(headerStyle);
			        Cell c1 = rhead.createCell(1);
			        c1.setCellValue("ETH ADDRESS");
			        c1.setCellStyle(headerStyle);
			        
			        Cell c2 = rhead.createCell(2);
			        c2.setCellValue("BALANCE");
			        c2.setCellStyle(headerStyle);
			        
			        Cell c3 = rhead.createCell(3);
			        c3.setCellValue("NAME");
			        c3.setCellStyle(headerStyle);
			        
			        Cell c4 = rhead.createCell(4);
			        c4.setCellValue("USERNAME");
			        c4.setCellStyle(headerStyle);
			        
			        Cell c5 = rhead.createCell(5);
			        c5.setCellValue("INVITED");
			        c5.setCellStyle(headerStyle);
			        
			        Cell c6 = rhead.createCell(6);
			        c6.setCellValue("INVITED BY");
			        c6.setCellStyle(headerStyle);
					
					rowCount = 1;
				}
				
				// Counted before the id is read, so a skipped row still counts toward the page
				// limit.
				endRowIndex = endRowIndex + 1;
				Long idUser = 0L;
				try {
					// A row whose id cannot be read as a long is skipped without creating a sheet
					// row.
					idUser = rs.getLong("id");
				}catch(Exception ex) {
					continue;
				}
				String referral = rs.getString("referral");
				if (referral.equals("none") || referral.equals("")) {
					referral = "No Ref";
				}
				String username = rs.getString("username");
				if (username.equals("none") || username.equals("")) {
					username = "No Username";
				}
				String ethAddr = rs.getString("ethAddr");
				String name = rs.getString("name");
	            HSSFRow row=sheet.createRow(rowCount);
	            
	            Cell c00 = row.createCell(0);
	            c00.setCellStyle(dataStyle);
		        c00.setCellValue(idUser);
		        Cell c11 = row.createCell(1);
		        c11.setCellStyle(dataStyle);
		        c11.setCellValue(ethAddr);
		        
		        Cell c22 = row.createCell(2);
		        c22.setCellStyle(dataStyle);
		        c22.setCellValue(rs.getDouble("balance"));
		        
		        Cell c33 = row.createCell(3);
		        c33.setCellStyle(dataStyle);
		        c33.setCellValue(name);
		        
		        Cell c44 = row.createCell(4);
		        c44.setCellStyle(dataStyle);
		        c44.setCellValue(username);
		        
		        Cell c55 = row.createCell(5);
		        c55.setCellStyle(dataStyle);
		        c55.setCellValue(rs.getInt("totalInvited"));
		        
		        Cell c66 = row.createCell(6);
		        c66.setCellStyle(dataStyle);
		        c66.setCellValue(referral);
		        
		        
				rowCount++;
			}
			rs.close();
	        statement.close();
	        
	        CellStyle totalStyle = workbook.createCellStyle();
	        totalStyle.setFont(headerFont);
	        totalStyle.setAlignment(HorizontalAlignment.RIGHT);
	        // Totals go on the last sheet only, two rows below the next free row. With 10 data
	        // rows rowCount is 11, so the totals sit at rows 13 and 14 and rows 11 and 12 stay
	        // blank.
	        HSSFRow endRow = sheet.createRow(rowCount + 2);
            Cell activeLabel = endRow.createCell(1);
            activeLabel.setCellStyle(totalStyle);
	        activeLabel.setCellValue("TOTAL NUMBER OF ACTIVE");
	        
	        Cell activeValue = endRow.createCell(2);
	        activeValue.setCellStyle(dataStyle);
	        // These totals come from separate UserDatabase calls, not from the exported rows, so
	        // they are the same whichever query was used.
	        activeValue.setCellValue(UserDatabase.countActiveUsers());
	        
	        HSSFRow endRow2 = sheet.createRow(rowCount + 3);
            Cell tokensLabel = endRow2.createCell(1);
            tokensLabel.setCellStyle(totalStyle);
	        tokensLabel.setCellValue("TOTAL TOKENS");
	        
	        Cell tokensValue = endRow2.createCell(2);
	        tokensValue.setCellStyle(dataStyle);
	        tokensValue.setCellValue(UserDatabase.calculateTotalReward());
	        
	        // The file name has minute precision, so a second export in the same minute writes to
	        // the same file.
	        FileOutputStream fileOut =  new FileOutputStream(xls);
	        workbook.write(fileOut);
            fileOut.close();
            workbook.close();
            Logger.log("Excel file " + xls + " has been generated");
            File file = new File(xls);
            // The file is sent only after the workbook is written and closed, and only if it
            // exists on disk.
            if (file.exists()) {
            	MenuSender.sendFileDocument(BotHandler.bot, userId, file);
                Logger.log("Report sent.");
            }else {
            	Logger.log("Fatal Error: File not found.");
            }
		}
		catch ( Exception ex ){
			Logger.log("Error exporting xls file: " + ex);
			MenuSender.sendTextMessage(BotHandler.bot, userId, "<b>Error while exporting xls file!</b>\n\nPlease try again!");
		}
	}
}
