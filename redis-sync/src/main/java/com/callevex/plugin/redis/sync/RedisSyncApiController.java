/*
 * Exposes a POST endpoint that reads an uploaded Excel file and returns the first two cell texts
 * of each row of its active sheet as a list of string pairs. The upload is buffered in memory so
 * that the file type can be detected from its header before a workbook reader is chosen. Any
 * exception while reading ends in an error result carrying the exception message instead of
 * propagating.
 */
package com.callevex.plugin.redis.sync;

import com.callevex.common.model.JsonResult;
import com.callevex.plugin.api.PluginApiController;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: api控制器
 */

@Api
@RestController
@RequestMapping("/RedisSyncPlugin")
public class RedisSyncApiController extends PluginApiController {


    @ApiOperation(value = "解析excel", notes = "解析excel数据并返回到前端")
    @PostMapping("/parseExcel")
    public JsonResult<?> parseExcel(@RequestParam("file") MultipartFile file) {

        try {
            // ByteArrayInputStream supports mark and reset, which FileMagic.valueOf uses to peek
            // at the header and then leave the stream at its start for the workbook constructor.
            try (InputStream is = new ByteArrayInputStream(file.getBytes())) {
                FileMagic fm = FileMagic.valueOf(is);
                Workbook workbook;
                // OOXML content (.xlsx) goes to XSSFWorkbook. Everything else is handed to
                // HSSFWorkbook as the older .xls format, which throws for files that are neither
                // and so yields an error result.
                if (fm == FileMagic.OOXML) {
                    workbook = new XSSFWorkbook(is);
                } else {
                    workbook = new HSSFWorkbook(is);
                }
                int activeSheetIdx = workbook.getActiveSheetIndex();
                Sheet sheet = workbook.getSheetAt(activeSheetIdx);
                // Falls back to the first sheet if the active index gives no sheet.
                if (null == sheet) {
                    sheet = workbook.getSheetAt(0);
                }
                List<List<String>> sheetValues = new ArrayList<>();
                for (Row row : sheet) {
                    List<String> rowValues = new ArrayList<>();
                    // Only columns A and B are read, and a row missing either cell is dropped
                    // whole. A present cell is kept even if its trimmed text is empty, since
                    // isNotEmpty on a Cell only rules out null. For example, A="k1", B=" k2 "
                    // gives ["k1","k2"], while a row with only A is skipped.
                    for (int i = 0; i < 2; i++) {
                        if (ObjectUtils.isNotEmpty(row.getCell(i))) {
                            // String.valueOf uses the cell's toString, so numbers and formulas
                            // come out as POI renders them.
                            String val = String.valueOf(row.getCell(i)).trim();
                            rowValues.add(val);
                        } else {
                            rowValues = new ArrayList<>();
                            break;
                        }
                    }
                    if (rowValues.size() > 0) {
                        sheetValues.add(rowValues);
                    }
                }
                workbook.close();
                JsonResult<List<List<String>>> result = new JsonResult<>();
                result.setSuccess(true);
                result.setData(sheetValues);
                return result;
            }
        } catch (Exception e) {
            return JsonResult.ERROR(e.getMessage());
        }
    }

}
