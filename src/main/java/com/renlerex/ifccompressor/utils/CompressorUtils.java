/*
 * Static helpers of the compressor: converting and comparing parsed values, caching strings,
 * parsing and printing numbers in STEP form, and file sizes for the window and the console.
 */
package com.renlerex.ifccompressor.utils;

import com.renlerex.ifccompressor.compressor.DataEntity;
import com.renlerex.ifccompressor.compressor.Printable;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class CompressorUtils {

    /**
     * When true, parseDouble keeps only SIGNIFICANT_DIGITS digits, so near-equal reals become
     * equal and their entities merge.
     */
    public static boolean roundDoubles = false;

    private static final int SIGNIFICANT_DIGITS = 8;
    private static final MathContext ROUNDING = new MathContext(SIGNIFICANT_DIGITS);

    private CompressorUtils() {
    }

    /**
     * Returns whether the list is complete: it holds no null, no incomplete DataEntity and no
     * incomplete nested list. Each complete nested List is replaced in place by its array; an
     * incomplete one stays a List so that its missing references can still be set.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static boolean convert(final List list) {
        boolean complete = true;
        final int size = list.size();
        for (int i = 0; i < size; ++i) {
            final Object item = list.get(i);
            if (item == null) {
                complete = false;
            }
            else if (item instanceof DataEntity) {
                complete &= ((DataEntity)item).isComplete();
            }
            else if (item instanceof List) {
                if (convert((List)item))
                    list.set(i, ((List)item).toArray());
                else
                    complete = false;
            }
        }
        return complete;
    }

    /**
     * Returns the String kept for this text, so equal texts share one object.
     */
    public static String getCachedString(final String string, final HashMap<String, String> cache) {
        final String cached = cache.get(string);
        if (cached != null)
            return cached;
        cache.put(string, string);
        return string;
    }

    public static Integer parseInteger(final String value) {
        return Integer.valueOf(value);
    }

    public static Double parseDouble(final String value) {
        final double d = Double.parseDouble(value);
        if (roundDoubles)
            return new BigDecimal(d).round(ROUNDING).doubleValue();
        return d;
    }

    /**
     * Deep over arrays and Lists; other values must be of the same class before their own equals
     * is called.
     */
    public static boolean equals(final Object a, final Object b) {
        if (a == b)
            return true;
        if (a == null || b == null || a.getClass() != b.getClass())
            return false;
        if (a instanceof Object[]) {
            final Object[] x = (Object[])a;
            final Object[] y = (Object[])b;
            if (x.length != y.length)
                return false;
            for (int i = 0; i < x.length; ++i) {
                if (!equals(x[i], y[i]))
                    return false;
            }
            return true;
        }
        if (a instanceof List)
            return equals(((List<?>)a).toArray(), ((List<?>)b).toArray());
        return a.equals(b);
    }

    public static int hash(final Object object) {
        if (object == null)
            return 0;
        if (object instanceof Object[]) {
            int h = 1;
            for (final Object item : (Object[])object)
                h = 31 * h + hash(item);
            return h;
        }
        if (object instanceof List)
            return hash(((List<?>)object).toArray());
        return object.hashCode();
    }

    /**
     * Writes a value in STEP form: arrays and Lists as (a,b,c), null as $, reals always with a
     * decimal point (1.0 as 1., 2.0E-5 as 2.E-5), Printable values by themselves and anything
     * else as its text.
     */
    public static void print(final PrintStream ps, final Object object) {
        if (object == null) {
            ps.print('$');
        }
        else if (object instanceof Object[]) {
            final Object[] array = (Object[])object;
            ps.print('(');
            for (int i = 0; i < array.length; ++i) {
                if (i > 0)
                    ps.print(',');
                print(ps, array[i]);
            }
            ps.print(')');
        }
        else if (object instanceof List) {
            print(ps, ((List<?>)object).toArray());
        }
        else if (object instanceof Printable) {
            ((Printable)object).print(ps);
        }
        else if (object instanceof Double) {
            final String s = object.toString();
            final int e = s.indexOf('E');
            final String mantissa = e < 0 ? s : s.substring(0, e);
            ps.print(mantissa.endsWith(".0") ? mantissa.substring(0, mantissa.length() - 1) : mantissa);
            if (e >= 0)
                ps.print(s.substring(e));
        }
        else {
            ps.print(object);
        }
    }

    public static String getSize(final long size) {
        if (size < 1024)
            return size + " bytes";
        if (size < 1024 * 1024)
            return String.format("%.1f KB", size / 1024.0);
        return String.format("%.1f MB", size / (1024.0 * 1024.0));
    }

    /**
     * For .zip and .ifczip files the size of the first entry once unpacked, else the file's
     * length.
     */
    public static long getUncompressedSize(final File file) {
        final String name = file.getName().toLowerCase();
        if (name.endsWith(".zip") || name.endsWith(".ifczip")) {
            try (ZipFile zipFile = new ZipFile(file)) {
                final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                if (entries.hasMoreElements())
                    return entries.nextElement().getSize();
            } catch (IOException e) {
                // not readable as a zip: its own length is used
            }
        }
        return file.length();
    }

}
