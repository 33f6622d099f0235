// Stand-in for androidx.activity.result.contract (androidx.activity is an AAR no registry here serves):
// the contracts build the same intents and parse results the same way.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest

/**
 * The library's ActivityResultContract also has getSynchronousResult, null by default; this stub
 * has only createIntent and parseResult.
 */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts private constructor() {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent) = input
        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String) =
            Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", arrayOf(input))
        override fun parseResult(resultCode: Int, intent: Intent?) =
            resultCode == Activity.RESULT_OK && intent?.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")?.firstOrNull() == 0
    }

    open class TakePicture : ActivityResultContract<Uri, Boolean>() {
        override fun createIntent(context: Context, input: Uri): Intent =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, input)
        final override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK
    }

    open class OpenDocument : ActivityResultContract<Array<String>, Uri?>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT).putExtra(Intent.EXTRA_MIME_TYPES, input).setType("*/*")
        final override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    open class CreateDocument(private val mimeType: String) : ActivityResultContract<String, Uri?>() {
        override fun createIntent(context: Context, input: String): Intent =
            Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mimeType).putExtra(Intent.EXTRA_TITLE, input)
        final override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    open class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        /**
         * Only ImageOnly and ImageAndVideo exist here; the library also has VideoOnly and
         * SingleMimeType.
         */
        sealed interface VisualMediaType
        object ImageOnly : VisualMediaType
        object ImageAndVideo : VisualMediaType

        /**
         * Always builds ACTION_PICK_IMAGES, whereas the library falls back to another picker
         * intent where the system photo picker is unavailable.
         */
        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
            Intent(MediaStore.ACTION_PICK_IMAGES).setType(if (input.mediaType == ImageOnly) "image/*" else "*/*")
        final override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }
}
