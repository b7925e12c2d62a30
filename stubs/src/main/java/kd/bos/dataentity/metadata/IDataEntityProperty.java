/* Stand-in for the kd.bos platform: a property of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The stored column's name; empty for a property that is not stored on its own, such as an entry. */
    String getAlias();

    LocaleString getDisplayName();
}
