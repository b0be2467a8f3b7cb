/*
 * Lets the user replace one launcher item's icon with an icon from an installed icon pack, or with
 * an image returned by the pack's own picker activity. onCreate reads the target item and pack
 * from the intent extras, and setupRecyclerView builds the grid and starts loadIconPackXml. That
 * method parses the pack's XML on a background dispatcher and passes batches to the main thread
 * through processCategory and appendItems. allItems collects everything loaded, while visibleItems
 * is the adapter's list, rebuilt by filterIcons and restoreAllItems as the search text changes. A
 * grid click or picker result ends in applyIcon, which stores the icon, updates the host and
 * finishes.
 */
package g.app.gl.al.activity

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dock.ItemInfo
import app.upgrade.AppDatabase
import g.app.gl.launcher.DragDropIconCache
import g.app.gl.launcher.ErrorLogger
import g.app.gl.launcher.FolderIconCache
import g.app.gl.launcher.LauncherState
import g.app.gl.launcher.R
import g.app.gl.launcher.ThemeHelper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import cache.CacheCleaner
import java.util.Locale

/**
 * All input comes from launch extras: without iconPackageName resolving to an installed package,
 * and non-empty packageName and className, onCreate finishes immediately.
 */
class IconSelectorFromPack : AppCompatActivity() {

    /**
     * Describes the item being changed; filled from extras in onCreate and completed with the icon
     * and its PNG bytes in applyIcon.
     */
    private val itemInfo = ItemInfo()
    /**
     * Profile id parsed from the item's package name, or null when that name is null or empty;
     * badge() turns it into a user handle.
     */
    private var userId: Long? = null
    private var iconPackPackage = ""
    private var fromSource: String? = ""
    /**
     * Overwritten in onCreate by the label extra, which may be null, and passed unchanged to
     * CacheCleaner.setLabel.
     */
    private var label: String? = LauncherState.bracketMarker

    private var pickIntent: Intent? = null
    private var packageResources: Resources? = null

    /**
     * These values must match the view type cases 1 and 2 in IconAdapter.onCreateViewHolder,
     * because getItemViewType returns the holder's type directly.
     */
    private val headerType = 1
    private val itemType = 2

    /**
     * Used both as the view cache size and as the appfilter batch threshold, where a batch is
     * flushed once it holds more than 50 items, that is at 51.
     */
    private val cacheSize = 50

    // Data
    private val visibleItems = ArrayList<IconHolder>()
    /**
     * allItems only grows, in load order with headers interleaved; visibleItems is shared with the
     * adapter and is changed only on the main thread, each change followed by a notify call.
     */
    private val allItems = ArrayList<IconHolder>()

    /**
     * One grid entry: an icon carries a drawable resource id from the pack, while a header carries
     * id 0 and a category title as its name.
     */
    class IconHolder(val id: Int?, val name: String, val type: Int) {
        // Rendered lazily by IconAdapter and kept here, so a holder shown again after filtering
        // reuses its bitmap.
        var bitmap: Bitmap? = null
        // Lowercased once with the root locale so searches compare against a query lowercased the
        // same way.
        val lowerName: String = name.lowercase(Locale.ROOT)

        // Equality and hashing use id, name and type only; the cached bitmap and the derived
        // lowerName are ignored.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IconHolder) return false
            if (id != other.id) return false
            if (name != other.name) return false
            return type == other.type
        }

        override fun hashCode(): Int {
            return ((id.hashCode() * 31) + name.hashCode()) * 31 + type
        }

        override fun toString(): String {
            return "IconHolder(id=$id, name=$name, type=$type)"
        }
    }


    private var showAll = true

    private var isFiltering = false
    private var searchQuery = ""

    private lateinit var recyclerView: RecyclerView
    private lateinit var myAdapter: IconAdapter
    private lateinit var editText: EditText
    private lateinit var loadingTextView: TextView
    private lateinit var clearButton: ImageView
    private lateinit var openExternalPicker: ImageView

    /**
     * Maps a drawable name to its resource id in the pack, storing 0 for names that do not
     * resolve; filled while loading on the background dispatcher.
     */
    private val drawableCache = LinkedHashMap<String, Int>()

    /**
     * Handles the picker result: the returned URI is decoded to a bitmap, wrapped as a drawable,
     * badged for the item's profile and applied. Any failure, including a null intent or URI, is
     * logged and the activity stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            try {
                val uri = data!!.data
                val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
                val drawable = ThemeHelper.bitmapToDrawable(this, bitmap!!).badge()
                applyIcon(drawable)
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }

    // ---------------- UI Setup ----------------
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to every view created afterwards.
        setTheme(ThemeHelper.getThemeStyle())
        super.onCreate(savedInstanceState)

        val intent = intent
        iconPackPackage = intent.getStringExtra("iconPackageName") ?: ""
        itemInfo.packageName = intent.getStringExtra("packageName")
        itemInfo.className = intent.getStringExtra("className")
        itemInfo.label = intent.getStringExtra("currentLabel")
        fromSource = intent.getStringExtra("from")
        label = intent.getStringExtra("label")
        itemInfo.id = intent.getIntExtra("id", 0)
        userId = itemInfo.packageName?.takeIf { it.isNotEmpty() }?.let { LauncherState.parseProfileId(it) }

        // Build the external picker intent once
        pickIntent = buildPickerIntent()

        // Validate icon pack availability
        try {
            // Throws when the pack is not installed; the resources kept here serve the adapter and
            // every drawable lookup.
            packageResources = packageManager.getResourcesForApplication(iconPackPackage)
        } catch (e: PackageManager.NameNotFoundException) {
            showToast(getString(R.string.pack_not_installed))
            finish()
            return
        }

        // Minimal validation for package & class
        val pkg = itemInfo.packageName
        val cls = itemInfo.className
        // Both early returns come before setContentView, so no lateinit view is initialised on
        // these paths.
        if (pkg.isNullOrEmpty() || cls.isNullOrEmpty()) {
            showToast(getString(R.string.pack_not_installed))
            finish()
            return
        }

        setContentView(R.layout.icon_selector_dialog)
        ThemeHelper.setupActionBar(this)

        recyclerView = findViewById(R.id.resultsRecycler)
        loadingTextView = findViewById(R.id.loadingText)
        openExternalPicker = findViewById(R.id.openExternalPicker)

        // Hide the button when no external picker is available
        openExternalPicker.setOnClickListener { onExternalPickerClick(it) }
        if (pickIntent == null) {
            openExternalPicker.visibility = View.GONE
        }

        // Must follow the findViewById calls above, since it uses openExternalPicker and starts
        // icon loading.
        setupRecyclerView()
    }

    // External picker or file picker
    private fun onExternalPickerClick(view: View) {
        launchExternalPicker()
    }


    private fun launchExternalPicker() {
        try {
            // With a null pickIntent nothing is launched; an exception from startActivityForResult
            // becomes a toast and a log entry.
            pickIntent?.let { startActivityForResult(it, 10) }
        } catch (e: Exception) {
            showToast(getString(R.string.no_external_app_found))
            ErrorLogger.log(e)
        }
    }

    private fun setupRecyclerView() {
        // Usable width is the stored WIDTH preference, 1024 when absent, minus 20dp; columns are
        // 60dp wide and cells split the width evenly. At density 1: width 1004, span 1004/60 = 16,
        // size 1004/16 = 62 px.
        val width = LauncherState.prefs.getInt("WIDTH", 1024) - 20.dpToPx()
        val span = width / 60.dpToPx()
        val size = width / span
        myAdapter = IconAdapter(
            this@IconSelectorFromPack,
            visibleItems,
            packageManager,
            iconPackPackage,
            packageResources!!,
            size,
            ::handleItemClick
        )

        val lm = GridLayoutManager(this, span)
        // Headers fill a whole row so each category starts on a new line; icons take one column.
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (visibleItems[position].type == itemType) 1 else span
            }
        }

        recyclerView.layoutManager = lm
        recyclerView.setHasFixedSize(true)
        recyclerView.setItemViewCacheSize(cacheSize)
        recyclerView.adapter = myAdapter

        editText = findViewById(R.id.searchText)
        clearButton = findViewById(R.id.searchClose)
        clearButton.setColorFilter(ThemeHelper.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP)
        openExternalPicker.setColorFilter(
            ThemeHelper.getCurrentTextColor(),
            PorterDuff.Mode.SRC_ATOP
        )

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Empty text restores the full list; other text is lowercased with the root locale to
            // match IconHolder.lowerName.
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    clearButton.visibility = View.GONE
                    restoreAllItems()
                } else {
                    clearButton.visibility = View.VISIBLE
                    filterIcons(s.toString().lowercase(Locale.ROOT))
                }
            }
        })

        clearButton.setOnClickListener { onClearClicked(it) }

        // Load icons from installed pack
        loadIconPackXml()
    }

    private fun onClearClicked(view: View) {
        editText.text.clear()
    }

    /**
     * Keeps items whose lowercase name contains the query, and keeps each header only when an item
     * under it matches. For example, [H1, cat, dog, H2, car] with query "ca" gives [H1, cat, H2,
     * car].
     */
    private fun filterIcons(query: String) {
        isFiltering = true
        // Searching the current visibleItems suffices when the query extends the previous one, as
        // a name containing "cat" also contains "ca". Narrowing needs showAll false, a query
        // longer than one character and a non-empty previous query; otherwise the search starts
        // from allItems.
        val useAll = showAll || query.length == 1 || searchQuery.isEmpty() || query.startsWith(searchQuery).not()
        val source = if (useAll) allItems else visibleItems
        // Saved after choosing the source so the check above compares against the previous query;
        // appendItems also filters batches arriving during loading with it.
        searchQuery = query

        val results = arrayListOf<IconHolder>()
        var pendingHeader: IconHolder? = null
        for (holder in source) {
            when {
                holder.type == headerType -> pendingHeader = holder
                holder.lowerName.contains(query) -> {
                    // A header is emitted once, right before its first matching item.
                    pendingHeader?.let { results.add(it); pendingHeader = null }
                    results.add(holder)
                }
            }
        }
        visibleItems.clear()
        visibleItems.addAll(results)
        myAdapter.notifyDataSetChanged()
    }

    /**
     * Apply a Drawable as item icon (common logic).
     */
    private fun applyIcon(icon: Drawable) {
        itemInfo.icon = icon

        val fromHome =
            fromSource == LauncherState.homeKey

        // Computed once and used both for storage and for the host update below.
        itemInfo.iconBytes = ThemeHelper.drawableToPng(icon)

        // Items opened from home are stored in their drag_drop_table row keyed by item id; other
        // items go through CacheCleaner keyed by package and class name.
        if (fromHome) {
            // Persist to drag_drop_table
            val values = ContentValues().apply {
                put("current_icon", itemInfo.iconBytes)
            }
            AppDatabase.getDatabase().update("drag_drop_table", values, "id=?", arrayOf(itemInfo.id.toString()))
        } else {
            CacheCleaner.setLabel(
                itemInfo.packageName!!,
                itemInfo.className!!,
                label
            )
            CacheCleaner.setIcon(
                itemInfo.packageName!!,
                itemInfo.className!!,
                icon
            )
        }

        // For a folder, the cache entry keyed by its package name is removed from whichever cache
        // matches the source.
        if (isFolder()) {
            if (fromHome) {
                DragDropIconCache().removeFromList(itemInfo.packageName!!)
            } else {
                FolderIconCache().removeFromList(itemInfo.packageName!!)
            }
        }

        if (fromHome) {
            // itemInfo.label comes from the currentLabel extra and must be non-null here.
            LauncherState.host!!.setIconBytes(itemInfo.id, itemInfo.iconBytes, itemInfo.label!!,true)
        } else {
            val host = LauncherState.host!!
            // Rebuilt from the stored PNG bytes, so the host receives the same image that was
            // persisted.
            val iconDrawable = ThemeHelper.bytesToDrawable(
                this@IconSelectorFromPack,
                itemInfo.iconBytes
            )
            host.addShortcut(
                itemInfo.packageName!!,
                itemInfo.className!!,
                iconDrawable,
                itemInfo.label!!,
                true
            )
        }

        // Every successful selection, from the grid or the external picker, ends here.
        finish()
    }

    private fun isFolder(): Boolean {
        return itemInfo.className ==  LauncherState.folderPackage
    }

    private fun buildPickerIntent(): Intent? {
        // Return a valid external picker intent if available. If none, return null => button hidden.
        // Try ACTION_PICK first
        val pick = Intent(Intent.ACTION_PICK)
        pick.type = "image/*"
        // Restricting to the icon pack's package means only that pack's own activity can answer
        // the intent.
        pick.setPackage(iconPackPackage)
        if (pick.resolveActivity(packageManager) != null) return pick

        // Try ACTION_GET_CONTENT as fallback
        val get = Intent(Intent.ACTION_GET_CONTENT)
        get.type = "image/*"
        get.setPackage(iconPackPackage)
        if (get.resolveActivity(packageManager) != null) return get

        // No external picker available
        return null
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Converts dp to pixels with the current display density, truncating any fraction.
     */
    private fun Int.dpToPx(): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            resources.displayMetrics
        ).toInt()

    private fun hideLoading() {
        loadingTextView.visibility = View.GONE
    }

    /**
     * Runs on the main thread for each loaded batch. The batch always goes into allItems;
     * visibleItems receives the whole batch, or during a search only the matching items with the
     * header placed before the first match.
     */
    private fun appendItems(header: IconHolder?, items: List<IconHolder>) {
        header?.let { allItems.add(it) }
        allItems.addAll(items)

        val initialSize = visibleItems.size
        if (isFiltering) {
            var headerAdded = false
            for (item in items) {
                if (item.lowerName.contains(searchQuery)) {
                    if (!headerAdded && header != null) {
                        visibleItems.add(header)
                        headerAdded = true
                    }
                    visibleItems.add(item)
                }
            }
            // Nothing matched, so no insertion is notified.
            if (visibleItems.size == initialSize) return
        } else {
            if (header != null) visibleItems.add(header)
            visibleItems.addAll(items)
        }

        // Rows are only appended at the end, so a range insert starting at the old size describes
        // the change.
        myAdapter.notifyItemRangeInserted(initialSize, visibleItems.size - initialSize)
    }

    /**
     * Clearing the search state makes later batches from appendItems show unfiltered.
     */
    private fun restoreAllItems() {
        isFiltering = false
        searchQuery = ""
        visibleItems.clear()
        visibleItems.addAll(allItems)
        myAdapter.notifyDataSetChanged()
    }

    private fun XmlPullParser.getXmlAttribute(name: String): String? =
        this.getAttributeValue(null, name)

    private fun Drawable.badge() =
        packageManager.getUserBadgedIcon(this, LauncherState.resolveUserHandle(userId))

    /**
     * Memoised by name: a repeated name returns the cached id, so an icon listed twice in drawable
     * mode appears twice.
     */
    private fun lookupDrawableId(name: String): Int {
        return drawableCache.getOrPut(name) {
            packageResources!!.getIdentifier(name, "drawable", iconPackPackage)
        }
    }

    /**
     * Returns the id only on the first lookup of a name and 0 on every later one, so in appfilter
     * mode an icon mapped to several components is listed once. Unresolved names also give 0.
     */
    private fun lookupDrawableIdOrZero(name: String): Int {
        if (drawableCache[name] == null) {
            val id = packageResources!!.getIdentifier(name, "drawable", iconPackPackage)
            drawableCache[name] = id
            return id
        }
        return 0
    }

    /**
     * Resolves the id from the name again instead of using the holder's id, returning null when
     * the pack has no drawable of that name.
     */
    private fun loadPackDrawable(name: String): Drawable? {
        val identifier = packageResources!!.getIdentifier(name, "drawable", iconPackPackage)
        return if (identifier != 0) packageManager.getDrawable(iconPackPackage, identifier, null) else null
    }

    // ---------------- Load Icons ----------------

    private fun loadIconPackXml() {
        // Prefers the drawable XML, which has categories, and falls back to appfilter; isDrawable
        // records which was opened. If neither opens, loading stops with a toast.
        try {
            var isDrawable = true
            val parser = openXmlParser("drawable") ?: run {
                isDrawable = false
                openXmlParser("appfilter")
            } ?: run {
                showToast(getString(R.string.pack_not_installed))
                hideLoading()
                return
            }

            // A pack file that fails while it is read shows the same toast as one that fails to open.
            lifecycleScope.launch(CoroutineExceptionHandler { _, e ->
                showToast(getString(R.string.pack_not_installed))
                ErrorLogger.log(e)
            }) {
                // Parsing runs off the main thread, and the finally block closes a resource-backed
                // parser whether loading completes or throws.
                withContext(Dispatchers.Default) {
                    try {
                        loadIcons(isDrawable, parser)
                    } finally {
                        (parser as? XmlResourceParser)?.close()
                    }
                }
            }
        } catch (e: Exception) {
            // Covers failures while opening the parser or launching on the main thread; errors
            // inside the coroutine reach its handler instead.
            showToast(getString(R.string.pack_not_installed))
            ErrorLogger.log(e)
        }
    }

    /**
     * Walks the XML events, keeping item tags whose drawable attribute resolves to a non-zero id,
     * and publishes them in batches through processCategory.
     */
    private suspend fun loadIcons(isDrawable: Boolean, parser: XmlPullParser) {
        // Items found before the first category tag fall under this default title.
        var headerTitle: String? = getString(R.string.other_icon_holder)
        val pendingItems = ArrayList<IconHolder>()

        if (isDrawable) {
            // Read categories + items directly
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "category" -> {
                            // A category without a title is skipped, so its items join the
                            // previous category. Otherwise the items collected so far are flushed
                            // under the old title before the new one takes effect.
                            val title = parser.getXmlAttribute("title") ?: continue
                            processCategory(pendingItems, isDrawable, headerTitle)
                            headerTitle = title
                        }
                        "item" -> {
                            val drawableName = parser.getXmlAttribute("drawable") ?: continue
                            val id = lookupDrawableId(drawableName)
                            if (id != 0) pendingItems.add(IconHolder(id, drawableName, itemType))
                        }
                    }
                }
            }
        } else {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // appfilter has no categories; batches let the grid fill while parsing continues.
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "item") continue
                val drawableName = parser.getXmlAttribute("drawable") ?: continue
                val id = lookupDrawableIdOrZero(drawableName)
                if (id != 0) {
                    pendingItems.add(IconHolder(id, drawableName, itemType))
                    // After the first flush headerTitle becomes null, and later batches get no
                    // header because allItems is no longer empty.
                    if (pendingItems.size > cacheSize) headerTitle = processCategory(pendingItems, isDrawable, headerTitle)
                }
            }
        }

        // final flush
        processCategory(pendingItems, isDrawable, headerTitle)

        // Reached only after every batch is appended, since each processCategory call waits for
        // the main thread.
        withContext(Dispatchers.Main) { hideLoading() }
    }

    /**
     * Publishes the pending items and returns the header title still left for the next batch;
     * a title is used by one header only.
     */
    private suspend fun processCategory(
        pendingItems: MutableList<IconHolder>,
        isDrawable: Boolean,
        headerTitle: String?
    ): String? {
        // An empty batch publishes nothing and keeps the title for the next batch.
        if (pendingItems.isEmpty()) return headerTitle

        // Drawable mode gives every batch a header; appfilter mode gives one only to the first
        // batch, using the default title when none is set.
        val currentHeader = if (isDrawable || allItems.isEmpty())
            IconHolder(0, headerTitle ?: getString(R.string.other_icon_holder), headerType)
        else null

        // The loader suspends until the main thread has appended and cleared the batch, so both
        // threads never use pendingItems at once; appendItems adds the items to allItems before
        // the clear.
        withContext(Dispatchers.Main) {
            appendItems(currentHeader, pendingItems)
            pendingItems.clear()
        }
        return null
    }

    /**
     * Tries a compiled XML resource first, otherwise reads <name>.xml from the pack's assets into
     * memory as UTF-8. Any failure, including a missing asset, returns null so the caller can try
     * the next file.
     */
    private fun openXmlParser(xmlName: String): XmlPullParser? {
        return try {
            val res = packageManager.getResourcesForApplication(iconPackPackage)
            val rawId = res.getIdentifier(xmlName, "xml", iconPackPackage)
            if (rawId != 0) res.getXml(rawId) else {
                val parser = XmlPullParserFactory.newInstance().newPullParser()
                parser.setInput(res.assets.open("$xmlName.xml").use { it.readBytes() }.inputStream(), "UTF-8")
                parser
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Loads the chosen icon at full resolution by name, badges it and applies it; a name that no
     * longer resolves only shows a toast.
     */
    private fun handleItemClick(item: IconHolder) {
        val icon = loadPackDrawable(item.name)?.badge()
        if (icon == null) {
            showToast(getString(R.string.failed_to_load_icon))
            return
        }
        applyIcon(icon)
    }

    // ---------------- Adapter ----------------
    class IconAdapter(
        context: Context,
        private val items: List<IconHolder>,
        private val packageManager: PackageManager,
        private val packageName: String,
        private val resources: Resources,
        private val iconSize: Int,
        private val clickListener: (IconHolder) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Bitmaps are drawn at the intrinsic height of this app's own launcher icon, then scaled
         * by the ImageView to iconSize.
         */
        private val iconHeight = packageManager
            .getDrawable(context.packageName, R.drawable.ic_launcher, null)!!.intrinsicHeight

        inner class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.imageView)

            init {
                imageView.layoutParams.apply {
                    height = iconSize
                    width = iconSize
                }
                itemView.setOnClickListener {
                    // The position is read at click time, so it follows the current contents of
                    // the shared list.
                    clickListener(items[adapterPosition])
                }
            }
        }

        inner class TextHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.textHeader)
        }

        override fun getItemCount(): Int = items.size

        /**
         * Returns headerType or itemType, which onCreateViewHolder maps to the header and icon
         * layouts.
         */
        override fun getItemViewType(position: Int): Int = items[position].type



        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> TextHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.icon_header, parent, false
                    )
                )

                2 -> ImageHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.icon_item, parent, false
                    )
                )

                else -> throw IllegalArgumentException("Invalid view type")
            }
        }

        /**
         * Draws the pack drawable into a square ARGB bitmap stored on the holder; when the
         * drawable is null no bitmap is stored and the view shows nothing.
         */
        private fun loadIconBitmap(item: IconHolder) {
            val drawable = getDrawableById(item.id) ?: return
            val bmp = Bitmap.createBitmap(iconHeight, iconHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, iconHeight, iconHeight)
            drawable.draw(canvas)
            item.bitmap = bmp
        }

        private fun getDrawableById(identifier: Int?): Drawable? {
            if (identifier == null) return null
            return packageManager.getDrawable(packageName, identifier, null)
        }

        /**
         * Binding runs on the main thread, so the first display of each icon renders it there;
         * later binds reuse the stored bitmap.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item: IconHolder = items[position]

            if (item.id == null) return

            if (holder is TextHolder) {
                holder.textView.text = item.name
            } else if (holder is ImageHolder) {
                if (item.bitmap == null) loadIconBitmap(item)
                holder.imageView.setImageBitmap(item.bitmap)
            }
        }
    }
}
