/* Stand-in for the host framework's cached read-only persistence type (the module only names it). */
package com.adventnet.persistence;

public interface ReadOnlyPersistence {
}
