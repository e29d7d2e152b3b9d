/*
 * Decodes TIMESTAMP columns from both search hits and aggregation buckets. Each path turns an ISO
 * date-time string or an epoch-millisecond number into a local date-time, then into the epoch
 * millis written to the block. The field path, session zone and legacy-timestamp flag are captured
 * once at construction and shared by both decode methods. In legacy mode the local date-time is
 * read in the session zone; otherwise it is read as UTC.
 */
package com.huawei.hetu.elasticsearch.decoder;

import io.prestosql.elasticsearch.decoders.TimestampDecoder;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.type.TimestampType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Elasticsearch Timestamp decoder
 */
public class HetuTimestampDecoder
        extends TimestampDecoder
        implements HetuDecoder
{
    /**
     * Field name looked up in each hit's fields map. It is kept here as well as passed to the
     * parent constructor.
     */
    private final String path;
    private final ZoneId zoneId;
    private final boolean isLegacyTimestamp;
    /**
     * Zone used to turn numeric epoch milliseconds into a UTC local date-time.
     */
    private static final ZoneId ZULU = ZoneId.of("Z");

    public HetuTimestampDecoder(ConnectorSession session, String path)
    {
        super(session, path);

        this.path = path;
        // Resolved from the session's time zone key and applied only in legacy mode.
        this.zoneId = ZoneId.of(session.getTimeZoneKey().getId());
        this.isLegacyTimestamp = session.isLegacyTimestamp();
    }

    @Override
    public void decode(SearchHit hit, Supplier<Object> getter, BlockBuilder output)
    {
        // The value is read from the hit's fields map rather than through the getter, so the
        // getter is unused here. A missing field gives SQL null.
        DocumentField documentField = hit.getFields().get(path);
        long utcMillis;

        if (documentField == null) {
            output.appendNull();
        }
        else {
            // A multi-valued field cannot fit in one timestamp cell, so more than one value is a
            // type mismatch.
            if (documentField.getValues().size() > 1) {
                throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Expected single value for column '%s', found: %s", path, documentField.getValues().size()));
            }

            Object value = documentField.getValue();

            LocalDateTime timestamp;

            if (value instanceof String) {
                // The ISO date-time parser accepts an offset or zone, but LocalDateTime::from
                // keeps only the local part. For example, "2020-01-01T10:00:00+08:00" yields 10:00
                // and the offset is discarded.
                timestamp = DateTimeFormatter.ISO_DATE_TIME.parse((String) value, LocalDateTime::from);
            }
            else if (value instanceof Number) {
                // Epoch millis are rendered in UTC first, so 0 becomes 1970-01-01T00:00.
                timestamp = LocalDateTime.ofInstant(Instant.ofEpochMilli(((Number) value).longValue()), ZULU);
            }
            else {
                throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, String.format("Unsupported representation for timestamp type: %s [%s]", value.getClass().getSimpleName(), value));
            }

            // Legacy mode reads that wall-clock time in the session zone: with a zone at UTC+8,
            // 1970-01-01T08:00 becomes epoch millis 0. Non-legacy mode reads it as UTC, giving
            // 28800000.
            if (isLegacyTimestamp) {
                utcMillis = timestamp.atZone(zoneId).toInstant().toEpochMilli();
            }
            else {
                utcMillis = timestamp.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
            }

            TimestampType.TIMESTAMP.writeLong(output, utcMillis);
        }
    }

    /**
     * Uses the same conversion as the hit path, but takes the value from the getter and has no
     * multi-value check.
     */
    @Override
    public void decode(MultiBucketsAggregation.Bucket bucket, Supplier<Object> getter, BlockBuilder output)
    {
        long utcMillis;
        Object value = getter.get();

        if (value == null) {
            output.appendNull();
        }
        else {
            LocalDateTime timestamp;

            if (value instanceof String) {
                timestamp = DateTimeFormatter.ISO_DATE_TIME.parse((String) value, LocalDateTime::from);
            }
            else if (value instanceof Number) {
                timestamp = LocalDateTime.ofInstant(Instant.ofEpochMilli(((Number) value).longValue()), ZULU);
            }
            else {
                throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, String.format("Unsupported representation for timestamp type: %s [%s]", value.getClass().getSimpleName(), value));
            }
            // The ternary picks the session zone in legacy mode and UTC otherwise, matching the
            // if/else branches of the hit path.
            utcMillis = timestamp.atZone(isLegacyTimestamp ? zoneId : ZoneOffset.UTC).toInstant().toEpochMilli();
            TimestampType.TIMESTAMP.writeLong(output, utcMillis);
        }
    }
}
