/*
 * Serializes a list of InvoiceDTO objects into an in-memory UTF-8 CSV stream. Columns come from
 * the fields carrying BillMatchAnnotation, found on the class and its superclasses and ordered by
 * the annotation's seq. The header row uses each field's alias, and every data row reads the same
 * fields by reflection, so the two stay aligned. Sorted fields and alias arrays are cached in two
 * static concurrent maps keyed by the class's simple name, shared by getAliasList and getData.
 * generateCsvWithFloats drives the nested CsvStreamWriter, which writes the header, escapes values
 * and counts rows.
 */
package kd.imc.rim.common.billmatch.utils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.imc.rim.common.annotation.BillMatchAnnotation;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.collections.CollectionUtils;

public class FloatCsvGenerator {


    private static Log LOGGER = LogFactory.getLog(FloatCsvGenerator.class);

    /**
     * Sorted annotated fields per simple class name. The map is filled lazily by whichever of
     * getAliasList or getData runs first, and it is never cleared.
     */
    private static Map<String, Field[]> annotatedFieldsMap = new ConcurrentHashMap<>();
    /**
     * Header aliases per simple class name, in the same seq order as annotatedFieldsMap.
     */
    private static Map<String, String[]> aliasesMap = new ConcurrentHashMap<>();

    //获取key
    public static <T> String[] getAliasList(Class<T> dtoClass) {
        // 1. 基础校验：空类返回空数组
        if (dtoClass == null) {
            return new String[0];
        }

        // 2. 优先查缓存：先直接从 aliasesMap 拿 aliases（别名数组）
        String simpleName = dtoClass.getSimpleName();
        // Entries are keyed by simple name, so two classes with the same simple name in different
        // packages share one entry.
        String[] aliases = aliasesMap.get(simpleName);
        if (aliases != null && aliases.length > 0) {
            return aliases; // 缓存有完整别名数组，直接返回
        }

        // 3. 缓存无别名，查字段缓存：从 annotatedFieldsMap 拿已排序的 fields
        Field[] fieldsCache = annotatedFieldsMap.get(simpleName);

        // 4. 字段缓存也无：重新解析字段（含排序）
        if (fieldsCache == null || fieldsCache.length == 0) {
            // 4.1 获取类的所有字段（含父类）
            Field[] fields = getFieldsIncludingSuperclass(dtoClass);

            // 4.2 只过滤出带 @BillMatchAnnotation 的字段，并按 seq 用 Stream 排序
            fieldsCache = Arrays.stream(fields)
                    .filter(f -> f.isAnnotationPresent(BillMatchAnnotation.class))
                    .sorted(Comparator.comparingInt(f -> f.getAnnotation(BillMatchAnnotation.class).seq()))
                    .toArray(Field[]::new);

            // 4.3 缓存排序后的字段数组（避免下次重复解析）
            if (fieldsCache != null && fieldsCache.length > 0) {
                // Classes without annotated fields are not cached, so they are scanned again on
                // every call.
                annotatedFieldsMap.put(simpleName, fieldsCache);
            }
        }

        // 5. 处理字段无注解的情况：返回空数组
        if (fieldsCache == null || fieldsCache.length == 0) {
            return new String[0];
        }

        // 6. 遍历排序后的字段，提取别名
        aliases = new String[fieldsCache.length];
        for (int i = 0; i < fieldsCache.length; i++) {
            Field field = fieldsCache[i];
            ReflectionUtils.makeAccessible(field); // 开启字段访问权限（私有字段必需）

            // 6.1 获取字段的 @BillMatchAnnotation 注解，取 alias 别名
            BillMatchAnnotation mapper = field.getAnnotation(BillMatchAnnotation.class);
            // Aliases are taken in sorted field order, and that order defines the CSV column
            // order.
            aliases[i] = mapper.alias();

        }

        // 7. 缓存最终的别名数组（下次直接返回，不用重新遍历）
        if (aliases != null && aliases.length > 0) {
            aliasesMap.put(simpleName, aliases);
        }

        // 8. 返回最终结果
        return aliases;
    }
    //获取字段数组
    public static Field[] getFieldsIncludingSuperclass(Class<?> dtoClass) {
        List<Field> fields = new ArrayList<>();
        // Walks from the given class up to Object, so subclass fields come first. The stable sort
        // by seq keeps that order for fields with equal seq.
        for (Class<?> currentClass = dtoClass; currentClass != null; currentClass = currentClass.getSuperclass()) {
            fields.addAll(Arrays.asList(currentClass.getDeclaredFields()));
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * Returns null instead of a stream when the list is empty, when it exceeds the configured
     * invoke_max_size, or when writing fails, so callers must check for null.
     */
    public static <T extends InvoiceDTO> InputStream generateCsvWithFloats(List<T> products) {
        // 检查传入的 products 列表是否为空
        if (CollectionUtils.isEmpty(products)) {
            LOGGER.info("没有数据");
            return null;
        }
        String maxSize = ImcConfigUtil.getValue("rim_bill_match", "invoke_max_size");
        // The limit applies only when the rim_bill_match config holds a value; for example, a
        // limit of 500 rejects a list of 501. A non-numeric value makes Integer.parseInt throw
        // before the try block is reached.
        if (maxSize != null && Integer.parseInt(maxSize) < products.size()) {
            LOGGER.info("明细行超出允许配置的最大行数");
            return null;
        }
        // 创建一个 ByteArrayOutputStream 用于存储 CSV 数据
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();
             // 创建一个 BufferedWriter 用于写入 CSV 数据，使用 UTF-8 编码
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, Charset.forName("UTF-8")))) {
                // 创建 CsvStreamWriter 实例，并传入 BufferedWriter
               CsvStreamWriter<T> csvWriter = new CsvStreamWriter<>(writer, product -> getData(product),getAliasList(products.get(0).getClass()));

               // 使用流式处理方式写入所有产品数据
               csvWriter.writeRows(products.stream());

               // 刷新缓冲区，确保所有数据都已写入
               writer.flush();

                // 将输出流转换为输入流
                return new ByteArrayInputStream(os.toByteArray());


        } catch (Exception e) {
            // 记录异常
            LOGGER.info("生成CSV文件时出错", e);
            // Any exception ends up here and yields null, including the MsgException that
            // CsvStreamWriter raises for a failed row write.
            return null;
        }
    }


    //转换成String数据
    private static <T extends InvoiceDTO> String[] getData(T product) {
        // 首先检查产品对象是否为空
        if (product == null) {
            // A null element becomes an empty array, which CsvStreamWriter writes as an empty
            // line.
            return new String[0];
        }

        try {
            // 获取产品类带注解的字段（优先取缓存）
            Class<? extends InvoiceDTO> aClass = product.getClass();
            String simpleName = aClass.getSimpleName();
            // Uses the same cache as getAliasList, so row values line up with the header built
            // from the first element's class. An element of another class uses its own field list.
            Field[] fieldsCache = annotatedFieldsMap.get(simpleName);
            // 字段缓存无：重新解析字段（含排序）
            if (fieldsCache == null || fieldsCache.length == 0) {
                // 获取类的所有字段（含父类）
                Field[] fields = getFieldsIncludingSuperclass(aClass);

                // 只过滤出带 @BillMatchAnnotation 的字段，并按 seq 用 Stream 排序
                fieldsCache = Arrays.stream(fields)
                        .filter(f -> f.isAnnotationPresent(BillMatchAnnotation.class))
                        .sorted(Comparator.comparingInt(f -> f.getAnnotation(BillMatchAnnotation.class).seq()))
                        .toArray(Field[]::new);

                // 缓存排序后的字段数组（避免下次重复解析）
                if (fieldsCache != null && fieldsCache.length > 0) {
                    annotatedFieldsMap.put(simpleName, fieldsCache);
                }
            }
            // 如果没有有效的注解字段，直接返回空数组
            if (fieldsCache == null || fieldsCache.length == 0) {
                return new String[0];
            }

            // 创建一个与注解字段数量相同的数组来存储字段值
            String[] values = new String[fieldsCache.length];

            // 遍历每个字段，获取其注解和值
            for (int i = 0; i < fieldsCache.length; i++) {
                // Null values are written as empty strings and all others through toString, so
                // number formatting follows each type's own toString.
                Field field = fieldsCache[i];

                // 设置字段为可访问状态（因为有些字段可能是私有的）
                ReflectionUtils.makeAccessible(field);

                // 获取字段的注解
                BillMatchAnnotation mapper = field.getAnnotation(BillMatchAnnotation.class);
                // 获取字段的值
                Object fieldValue = field.get(product);

                // 如果字段值不为空，则将其转换为字符串并存储在数组中
                values[i] = (fieldValue != null) ? fieldValue.toString() : "";

            }

            // 返回包含所有字段值的数组
            return values;
        } catch (IllegalAccessException e) {
            // 如果字段访问失败，记录错误信息并返回空数组
            LOGGER.error("字段访问错误", e);
            // An access failure drops the values of the whole row, not just one field.
            return new String[0];
        }
    }

    // 格式化浮点数为字符串
    private static String formatFloat(float value, int decimalPlaces) {
        // Builds a DecimalFormat pattern of a zero, followed by a point and decimalPlaces zeros
        // when that count is positive. For example, 2 gives 0.00 and prints 3.14159f as 3.14; 0 or
        // a negative count prints no fraction. Rounding uses DecimalFormat's default half-even
        // mode.
        StringBuilder pattern = new StringBuilder("0");
        if (decimalPlaces > 0) {
            pattern.append(".");
            for (int i = 0; i < decimalPlaces; i++) {
                pattern.append("0");
            }
        }
        NumberFormat formatter = new DecimalFormat(pattern.toString());
        return formatter.format(value);
    }

   /**
    * Writes to a writer owned by the caller and neither flushes nor closes it;
    * generateCsvWithFloats flushes before copying the bytes.
    */
   static class CsvStreamWriter<T extends InvoiceDTO> {
        private final BufferedWriter writer;
        private final Function<T, String[]> objectToCsvFields;
        private final String[] headers;
        /**
         * Counts data rows only; the header is not included.
         */
        private int rowCount = 0;

        public CsvStreamWriter(BufferedWriter writer, Function<T, String[]> objectToCsvFields, String[] headers) {
            this.writer = writer;
            this.objectToCsvFields = objectToCsvFields;
            this.headers = headers;
        }

        public void writeHeader() throws IOException {
            writeLine(headers);
        }

        public void writeRow(T object) throws IOException {
            String[] fields = objectToCsvFields.apply(object);
            writeLine(fields);
            rowCount++;
        }

        public void writeRows(Stream<T> stream) throws IOException {
            // The header is skipped when the alias array is null or empty, for example when the
            // class has no annotated fields.
            if (headers != null && headers.length > 0) {
                writeHeader();
            }
            // IOException cannot escape the forEach lambda, so it is logged and rethrown as an
            // unchecked MsgException, which stops the remaining rows.
            stream.forEach(object -> {
                try {
                    writeRow(object);
                } catch (IOException e) {
                    LOGGER.error("写入CSV行时出错",e);
                    throw new MsgException(e.getMessage());
                }
            });
        }

        private void writeLine(String[] fields) throws IOException {
            // Fields are joined by commas with no trailing comma. An empty array writes only the
            // line separator, which BufferedWriter.newLine takes from the platform.
            for (int i = 0; i < fields.length; i++) {
                String escaped = escapeCsv(fields[i]);
                writer.write(escaped);
                if (i < fields.length - 1) {
                    writer.write(',');
                }
            }
            writer.newLine();
        }

        private String escapeCsv(String value) {
            if (value == null) {
                return "";
            }
            // Quotes are doubled in every value, but the value is wrapped in quotes only when it
            // contains a comma, quote, CR or LF. For example, a"b becomes "a""b".
            boolean needsQuotes = value.contains(",") || value.contains("\"") ||
                    value.contains("\n") || value.contains("\r");
            String escaped = value.replace("\"", "\"\"");
            return needsQuotes ? "\"" + escaped + "\"" : escaped;
        }

        // 已写入的数据行数
        public int getRowCount() {
            return rowCount;
        }
    }

}
