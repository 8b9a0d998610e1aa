package snc;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SNC library, in its own package snc, written from its callers in this
 * project (CpicDriver): it converts SNC names into ACL keys, with no cryptography.
 * <p>
 * An SNC name is a printable name "p:" followed by a distinguished name, e.g.
 * "p:CN=ALICE, O=ACME". Its ACL key is the UTF-8 bytes of the distinguished name without the
 * blanks around its commas, so "p:CN=ALICE,O=ACME" has the same key.
 */
public final class SncLibrary
{
    private SncLibrary()
    {
    }

    /**
     * Writes the ACL key of an SNC name into aclKey, from index 0.
     *
     * @return the length of the key, -1 when sncName is not an SNC name
     */
    public static int nameToAclKey(String sncName, byte[] aclKey)
    {
        if (sncName == null || !sncName.startsWith("p:")) {
            return -1;
        }
        byte[] key = sncName.substring(2).trim().replaceAll("\\s*,\\s*", ",").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(key, 0, aclKey, 0, key.length);
        return key.length;
    }
}
