// Stand-in for the Kotlin Android Extensions views of layout port_setup_all_user_s617: only the views this app reads.
package kotlinx.android.synthetic.main.port_setup_all_user_s617

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.panel.R

val Activity.tvTitle: TextView get() = findViewById(R.id.tvTitle)

val Activity.etSearch: EditText get() = findViewById(R.id.etSearch)

val Activity.rvUser: RecyclerView get() = findViewById(R.id.rvUser)
