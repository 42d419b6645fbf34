/*
 * Holds an Android context together with a ChannelTask, nothing more.
 */
package creation

import android.content.Context
import channels.ChannelTask

class ContextFactory(val context: Context, val task: ChannelTask)
