package com.weldero.monorail.reader;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads an .xlsx workbook through XSSF. Row 0 of the chosen sheet is the header and each later row
 * becomes a name-to-value map.
 */
public class XLTypeReader implements SourceReader {

    private static final Logger lgr = LogManager.getLogger(XLTypeReader.class);

    FileInputStream inputStream = null;

    Workbook xlWorkBook = null;
    Sheet sheet = null;
    int sheetNo = 0;
    int currentRow = 0;
    int lastColumNo = 0;
    int firstColumNo = 0;
    SimpleDateFormat dtfmt = null;
    DateUtil dt;

    DataFormatter formatter = new DataFormatter();

    /**
     * File name
     */
    String fileName = null;

    /**
     * XL Header.
     */
    String[] xlRowHeader = null;

    /**
     * Reader bean constructor
     *
     * @param bean ReaderBean
     */
    public XLTypeReader(ReaderBean bean) {
        this.fileName = bean.getFileName();
        this.sheetNo = bean.getSheetNo();
        this.lastColumNo = bean.getLastColumnNo();
    }

    public String[] getXLRowHeader() {
        return xlRowHeader;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public void init() throws Exception {
        // Accepts any extension beginning with ".xls", case-sensitively, so ".xlsx" and ".xlsm"
        // pass too. A name with no dot is rejected.
        if (!fileName.startsWith(".xls", fileName.lastIndexOf("."))) {
            lgr.error("Cannot read a file other than XL sheet. " +
                    "Please specify a XL file and re-run the Adaptor");
            throw new IllegalArgumentException("Cannot read a file other than XL sheet: " + fileName);
        }
        dtfmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        inputStream = new FileInputStream(fileName);
        // POI's limit for a single byte array is raised to 200,000,000 bytes. The setting is
        // static, so it applies to all POI use in the JVM.
        IOUtils.setByteArrayMaxOverride(200000000);
        xlWorkBook = new XSSFWorkbook(inputStream);
        sheet = xlWorkBook.getSheetAt(sheetNo);
        fetchXLHeader();
    }

    /**
     * Fetch XL Header
     */
    private void fetchXLHeader() {
        Row row = sheet.getRow(0);
        ArrayList<String> headerRow = new ArrayList<String>();
        // Header cells run from the first cell up to lastColumNo, exclusive. Missing cells are
        // created as blanks, so they become empty names.
        firstColumNo = row.getFirstCellNum();
        for (int cellIndex = firstColumNo; cellIndex < lastColumNo; cellIndex++) {
            Cell cell = row.getCell(cellIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            headerRow.add(cell.toString());
        }
        xlRowHeader = headerRow.toArray(new String[headerRow.size()]);
        // currentRow is a zero-based sheet row index, so 1 is the first row after the header.
        currentRow = 1; //Skip the header line.
    }

    @Override
    public Map<String, String> getNextRow() throws Exception {
        // getLastRowNum is the zero-based index of the last row, so the comparison must include
        // it.
        if (currentRow <= sheet.getLastRowNum())
            return getCurrentRowData();
        return null;
    }

    /**
     * Get the current row data
     *
     * @return Map of column name and the value
     */
    private Map<String, String> getCurrentRowData() {
        Map<String, String> rowData = new HashMap<String, String>();
        Row row = sheet.getRow(currentRow);
        for (int cellIndex = firstColumNo; cellIndex < lastColumNo; cellIndex++) {
            Cell cell = row == null ? null : row.getCell(cellIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            String value = cell == null ? "" : getCellValue(cell);
            // Data cells are read from the header's first column, whose name is at index 0.
            rowData.put(xlRowHeader[cellIndex - firstColumNo], value);
        }
        currentRow++;
        return rowData;
    }

    /**
     * Format the cell values. Converts all date formats to 'yyyy/MM/dd HH:mm:ss'.
     *
     * @param cell XL cell
     * @return String
     */
    private String getCellValue(Cell cell) {
        String value = "";
        if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            // Dates use the 1900 date system, the default time zone (null) and rounding to whole
            // seconds.
            value = dtfmt.format(DateUtil.getJavaDate(cell.getNumericCellValue(), false, null, true));
        } else if (cell.getCellType() == CellType.FORMULA) {
            // Formula cells give the result cached in the file. Nothing is recalculated here.
            value = getFormulaValue(cell);
        } else {
            value = formatter.formatCellValue(cell);
        }
        return value;
    }

    /**
     * Return the cached result value of a formula cell.
     *
     * @param cell Formula Cell
     * @return Calculated value
     */
    private String getFormulaValue(Cell cell) {
        switch (cell.getCachedFormulaResultType()) {
            case BOOLEAN:
                return Boolean.toString(cell.getBooleanCellValue());
            case NUMERIC:
                // Unlike plain numeric cells, the result is not formatted, so 3 becomes "3.0". A
                // date-formatted formula gives its serial number.
                return Double.toString(cell.getNumericCellValue());
            case STRING:
                return cell.getRichStringCellValue().toString();
        }
        // Error results, and any other cached type, give null.
        return null;
    }

    @Override
    public void close() throws Exception {
        // The workbook is closed before the stream it was read from.
        if (xlWorkBook != null)
            xlWorkBook.close();
        if (inputStream != null)
            inputStream.close();
    }
}
