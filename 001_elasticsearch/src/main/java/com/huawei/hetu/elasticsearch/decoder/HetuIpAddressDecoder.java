/*
 * Turns one document field or aggregation bucket value into a fixed 16-byte IP address entry in a
 * block. Both decode entry points ignore the hit or bucket, take the raw value from the supplied
 * getter and pass it to one shared conversion routine. The path is kept only to name the field in
 * error messages.
 */
package com.huawei.hetu.elasticsearch.decoder;

import com.google.common.net.InetAddresses;

import io.airlift.slice.Slices;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.type.Type;

import java.util.Objects;
import java.util.function.Supplier;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;

/**
 * Elasticsearch IP address decoder
 */
public class HetuIpAddressDecoder
        implements HetuDecoder
{
    private final String path;
    private final Type ipAddressType;

    public HetuIpAddressDecoder(String path, Type ipAddressType)
    {
        this.path = Objects.requireNonNull(path, "path is null");
        this.ipAddressType = Objects.requireNonNull(ipAddressType, "ipAddressType is null");
    }

    @Override
    public void decode(SearchHit hit, Supplier<Object> getter, BlockBuilder output)
    {
        decodeValue(getter.get(), output);
    }

    @Override
    public void decode(MultiBucketsAggregation.Bucket bucket, Supplier<Object> getter, BlockBuilder output)
    {
        decodeValue(getter.get(), output);
    }

    /**
     * Null becomes a null entry and a string must be an IP literal. IPv4 results are widened, so
     * every value written is 16 bytes long. Any other Java type fails with TYPE_MISMATCH.
     */
    private void decodeValue(Object value, BlockBuilder output)
    {
        if (value == null) {
            output.appendNull();
            return;
        }
        if (value instanceof String) {
            byte[] address;
            try {
                // parses a literal address only, never a host name lookup
                address = InetAddresses.forString((String) value).getAddress();
            }
            catch (IllegalArgumentException e) {
                throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Invalid IP address for field '%s': %s", path, value), e);
            }
            if (address.length == 4) {
                // IPv4 mapped into IPv6: ::ffff:a.b.c.d
                byte[] mapped = new byte[16];
                mapped[10] = (byte) 0xff;
                mapped[11] = (byte) 0xff;
                System.arraycopy(address, 0, mapped, 12, 4);
                address = mapped;
            }
            ipAddressType.writeSlice(output, Slices.wrappedBuffer(address));
            return;
        }
        throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, String.format("Expected a string value for field '%s' of type IPADDRESS: %s [%s]", path, value, value.getClass().getSimpleName()));
    }
}
