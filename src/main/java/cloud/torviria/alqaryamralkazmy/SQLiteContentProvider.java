/*
 * Abstract ContentProvider base holding a ThreadLocal flag, so each thread keeps separate
 * transaction state.
 */
package cloud.torviria.alqaryamralkazmy;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  /**
   * A per-thread transaction flag.
   */
  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
