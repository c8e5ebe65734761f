/*
 * Lets the user write a post description and attach up to four square-cropped images, one slot at
 * a time, for the add-post flow hosted by ActivityAddPost. A tap on the add button calls
 * openImageIntent. It prepares a cache file for the target slot, raises that slot's flag and opens
 * a chooser offering the gallery plus each camera app found. onActivityResult then sends either
 * the camera file or a cache copy of the picked gallery file through UCrop, and the crop result
 * fills the slot's ImageView and shows its cross. The slot files, server image names,
 * removed-image keys and description live on the activity, while uploadingImage and the four flags
 * carry the current slot from the tap through both results.
 */
package com.app.gdca.fragments

import com.app.gdca.AppConstants
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.app.gdca.ActivityAddPost
import com.app.gdca.R
import com.bumptech.glide.Glide
import com.yalantis.ucrop.UCrop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Must be hosted by ActivityAddPost, since the handlers cast activity to it to read and write its
 * image files, server image names, removed-image keys, description and pager.
 */
class FragmentAddPost3 : FragmentBase() {

    private lateinit var etDescription: EditText
    private lateinit var btnNext: Button
    private lateinit var ivAddImage: ImageView
    private lateinit var ivImg1: ImageView
    private lateinit var ivImg2: ImageView
    private lateinit var ivImg3: ImageView
    private lateinit var ivImg4: ImageView
    private lateinit var ivCross1: ImageView
    private lateinit var ivCross2: ImageView
    private lateinit var ivCross3: ImageView
    private lateinit var ivCross4: ImageView

    /**
     * Camera output target for the slot being filled. openImageIntent sets it, and it becomes
     * UCrop's source when a camera result arrives.
     */
    private var outputFileUri: Uri? = null
    /**
     * Request code for the chooser started in openImageIntent, which lets onActivityResult tell
     * the pick result apart from UCrop's crop result.
     */
    private val YOUR_SELECT_PICTURE_REQUEST_CODE = 12

    /**
     * The four flags mark which slot the current pick-and-crop round fills. openImageIntent raises
     * one and the crop result clears it. Both result handlers test them in slot order, so the
     * lowest raised flag picks the target file.
     */
    private var isFirstImage = false
    private var isSecondImage = false
    private var isThirdImage = false
    private var isFourthImage = false

    /**
     * Shared UCrop settings, filled in by initData and passed to every crop this fragment starts.
     */
    var options: UCrop.Options = UCrop.Options()
    /**
     * Bitmap decoded from the slot file after a crop, then shown in that slot's ImageView.
     */
    private var imageCover: Bitmap? = null

    /**
     * The picked gallery image as a file, resolved from its media store path and copied into the
     * cache before cropping.
     */
    private var fileSource: File? = null

    // Next image slot to fill (1..4), or -1 when all four slots are taken
    private var uploadingImage = 1

    companion object {
        fun createInstance(): FragmentAddPost3 {
            return FragmentAddPost3()
        }
    }

    /**
     * Each time this page becomes visible, the field is refilled from the activity's description,
     * which btnNext writes. Text saved here therefore reappears after the user moves between
     * pages.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            etDescription.setText((activity as ActivityAddPost).description)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // initData runs before initUi, so the crop options are set before any tap in the new view
        // can start a crop.
        layoutView = inflater.inflate(R.layout.fragment_add_post3, null)
        initData()
        initUi()

        return layoutView
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results fall through here untouched, and the slot flag raised by
        // openImageIntent stays set.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE) {
                // Camera apps given EXTRA_OUTPUT write the photo to that URI and may return a null
                // Intent, or one with no picture URI, so either counts as a camera capture. Only a
                // result carrying a picked URI is handled as a gallery pick.
                val isCamera = (data == null || data.data == null ||
                        data.action == MediaStore.ACTION_IMAGE_CAPTURE)

                if (isCamera) {
                    if (isFirstImage) {
                        // The crop reads the camera file and writes back into the same slot file,
                        // so the cropped square replaces the captured photo in place. The 12:12
                        // ratio is 1:1, and the output is capped at 500 by 500 pixels.
                        UCrop.of(outputFileUri!!, Uri.fromFile((activity as ActivityAddPost).imageFile1))
                            .withAspectRatio(12f, 12f)
                            .withMaxResultSize(500, 500)
                            .withOptions(options)
                            .start(activity!!, this)
                    } else if (isSecondImage) {
                        // Same steps as slot 1, using the camera file for slot 2.
                        UCrop.of(outputFileUri!!, Uri.fromFile((activity as ActivityAddPost).imageFile2))
                            .withAspectRatio(12f, 12f)
                            .withMaxResultSize(500, 500)
                            .withOptions(options)
                            .start(activity!!, this)
                    } else if (isThirdImage) {
                        // Same steps as slot 1, using the camera file for slot 3.
                        UCrop.of(outputFileUri!!, Uri.fromFile((activity as ActivityAddPost).imageFile3))
                            .withAspectRatio(12f, 12f)
                            .withMaxResultSize(500, 500)
                            .withOptions(options)
                            .start(activity!!, this)
                    } else if (isFourthImage) {
                        // Same steps as slot 1, using the camera file for slot 4.
                        UCrop.of(outputFileUri!!, Uri.fromFile((activity as ActivityAddPost).imageFile4))
                            .withAspectRatio(12f, 12f)
                            .withMaxResultSize(500, 500)
                            .withOptions(options)
                            .start(activity!!, this)
                    }
                } else {
                    // Reaching this branch means data and its URI are both non-null, so
                    // selectedImage is the picked content URI. The file path comes from the DATA
                    // column of the cursor's first row. A null cursor skips every safe call,
                    // including the column index argument, and leaves picturePath null.
                    val selectedImage = data?.data
                    val filePathColumn = arrayOf(MediaStore.MediaColumns.DATA)
                    val cursor = activity?.contentResolver?.query(selectedImage, filePathColumn, null, null, null)
                    cursor?.moveToFirst()
                    val columnIndex = cursor?.getColumnIndex(filePathColumn[0])
                    val picturePath = cursor?.getString(columnIndex!!)
                    cursor?.close()
                    try {
                        // A null `picturePath` makes the File constructor throw, which the catch
                        // below reports.
                        fileSource = File(picturePath)
                        // The slot file is reassigned to a cache file named after the picked file,
                        // e.g. photo.jpg becomes photo.jpg in externalCacheDir, replacing the IMG1
                        // file set by openImageIntent. The copy fills that file, then UCrop crops
                        // from the original URI into it, overwriting the copy.
                        if (isFirstImage) {
                            (activity as ActivityAddPost).imageFile1 =
                                File(activity?.externalCacheDir, fileSource?.name)
                            copyImage(fileSource!!, (activity as ActivityAddPost).imageFile1!!)

                            UCrop.of(
                                selectedImage!!, Uri.fromFile(
                                    (activity as ActivityAddPost).imageFile1
                                )
                            )
                                .withAspectRatio(12f, 12f)
                                .withMaxResultSize(500, 500)
                                .withOptions(options)
                                .start(activity!!, this@FragmentAddPost3)
                        } else if (isSecondImage) {
                            (activity as ActivityAddPost).imageFile2 =
                                File(activity?.externalCacheDir, fileSource?.name)
                            // Same copy-then-crop steps as slot 1, into the cache file for slot 2.
                            copyImage(fileSource!!, (activity as ActivityAddPost).imageFile2!!)

                            UCrop.of(
                                selectedImage!!, Uri.fromFile(
                                    (activity as ActivityAddPost).imageFile2
                                )
                            )
                                .withAspectRatio(12f, 12f)
                                .withMaxResultSize(500, 500)
                                .withOptions(options)
                                .start(activity!!, this@FragmentAddPost3)
                        } else if (isThirdImage) {
                            (activity as ActivityAddPost).imageFile3 =
                                File(activity?.externalCacheDir, fileSource?.name)
                            // Same copy-then-crop steps as slot 1, into the cache file for slot 3.
                            copyImage(fileSource!!, (activity as ActivityAddPost).imageFile3!!)

                            UCrop.of(
                                selectedImage!!, Uri.fromFile(
                                    (activity as ActivityAddPost).imageFile3
                                )
                            )
                                .withAspectRatio(12f, 12f)
                                .withMaxResultSize(500, 500)
                                .withOptions(options)
                                .start(activity!!, this@FragmentAddPost3)

                        } else if (isFourthImage) {
                            (activity as ActivityAddPost).imageFile4 =
                                File(activity?.externalCacheDir, fileSource?.name)
                            // Same copy-then-crop steps as slot 1, into the cache file for slot 4.
                            copyImage(fileSource!!, (activity as ActivityAddPost).imageFile4!!)

                            UCrop.of(
                                selectedImage!!, Uri.fromFile(
                                    (activity as ActivityAddPost).imageFile4
                                )
                            )
                                .withAspectRatio(12f, 12f)
                                .withMaxResultSize(500, 500)
                                .withOptions(options)
                                .start(activity!!, this@FragmentAddPost3)
                        }
                    } catch (e: Throwable) {
                        // The catch covers any Throwable from the path, the copy or the crop
                        // start, including the `!!` checks on the source file and URI.
                        Toast.makeText(activity, "Cannot upload Image", Toast.LENGTH_SHORT)
                            .show()
                        e.printStackTrace()
                    }
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                try {
                    if (isFirstImage) {
                        // decodeFile returns null when the file can't be decoded. The safe call
                        // then skips compress, and the slot is given a null bitmap while its cross
                        // is still shown below.
                        imageCover = BitmapFactory.decodeFile(
                            (activity as ActivityAddPost).imageFile1?.absolutePath
                        )
                        val imageByte = ByteArrayOutputStream()
                        imageCover?.compress(Bitmap.CompressFormat.JPEG, 100, imageByte)
                        ivImg1.setImageBitmap(imageCover)
                        // Clearing the flag here ends the pick-and-crop round for slot 1.
                        // `uploadingImage` then moves on to the lowest slot still empty.
                        isFirstImage = false
                        ivCross1.visibility = View.VISIBLE
                        uploadingImage = nextEmptySlot()
                    } else if (isSecondImage) {
                        imageCover = BitmapFactory.decodeFile(
                            (activity as ActivityAddPost).imageFile2?.absolutePath
                        )
                        val imageByte = ByteArrayOutputStream()
                        imageCover?.compress(Bitmap.CompressFormat.JPEG, 100, imageByte)
                        ivImg2.setImageBitmap(imageCover)
                        isSecondImage = false
                        ivCross2.visibility = View.VISIBLE
                        // Worked example: with crosses visible on slots 1, 2 and 4, nextEmptySlot
                        // returns 3. With all four visible it returns -1, and ivAddImage ignores
                        // taps.
                        uploadingImage = nextEmptySlot()
                    } else if (isThirdImage) {
                        imageCover = BitmapFactory.decodeFile(
                            (activity as ActivityAddPost).imageFile3?.absolutePath
                        )
                        val imageByte = ByteArrayOutputStream()
                        imageCover?.compress(Bitmap.CompressFormat.JPEG, 100, imageByte)
                        ivImg3.setImageBitmap(imageCover)
                        isThirdImage = false
                        ivCross3.visibility = View.VISIBLE
                        uploadingImage = nextEmptySlot()
                    } else if (isFourthImage) {
                        imageCover = BitmapFactory.decodeFile(
                            (activity as ActivityAddPost).imageFile4?.absolutePath
                        )
                        val imageByte = ByteArrayOutputStream()
                        imageCover?.compress(Bitmap.CompressFormat.JPEG, 100, imageByte)
                        ivImg4.setImageBitmap(imageCover)
                        isFourthImage = false
                        ivCross4.visibility = View.VISIBLE
                        uploadingImage = nextEmptySlot()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The lowest slot (1..4) showing no image, or -1 when all four slots are taken, and taps on
     * ivAddImage are then ignored.
     */
    private fun nextEmptySlot(): Int {
        // A slot counts as filled while its cross is visible. The crop result and the edit-mode
        // load show the cross, and a click on the cross hides it.
        val crosses = arrayOf(ivCross1, ivCross2, ivCross3, ivCross4)
        // Worked example: visibilities VISIBLE, GONE, GONE, VISIBLE give index 1, which is
        // returned as slot 2.
        val index = crosses.indexOfFirst { it.visibility != View.VISIBLE }
        return if (index == -1) -1 else index + 1
    }

    @Throws(IOException::class)
    private fun copyImage(src: File, dest: File) {
        // Copies in 1 KB chunks until read returns -1 at end of file. FileOutputStream creates
        // dest or truncates an existing file. Any IOException propagates to the caller, which
        // reports it with a toast.
        val inStream = FileInputStream(src)
        val outStream = FileOutputStream(dest)
        val buf = ByteArray(1024)
        var len: Int
        while (true) {
            len = inStream.read(buf)
            if (len > 0) {
                outStream.write(buf, 0, len)
            } else {
                break
            }
        }
        Log.d("IDM", "File Copied !!! ")
        inStream.close()
        outStream.close()
    }

    override fun initData() {
        super.initData()
        // Quality 100 keeps UCrop's compressed output at full quality, and both bar colors come
        // from colorPrimary. The activity!! calls require the fragment to be attached, as it is
        // when onCreateView runs.
        options.setCompressionQuality(100)
        options.setStatusBarColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        options.setToolbarColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
    }

    /**
     * Binds views and listeners, then in edit mode loads the existing server images. It runs on
     * each onCreateView, after initData.
     */
    private fun initUi() {
        // Each lookup casts the result of a safe call, so a null layoutView or a missing view id
        // throws here at setup time.
        etDescription = layoutView?.findViewById<View>(R.id.etDescription) as EditText
        etDescription.typeface = appData?.fontRegular

        btnNext = layoutView?.findViewById<View>(R.id.btnNext) as Button
        btnNext.typeface = appData?.fontRegular
        // Saves the typed description on the activity before moving the pager to page index 3 with
        // smooth scrolling, so setUserVisibleHint can restore it when the user comes back.
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (activity as ActivityAddPost).description = etDescription.text.toString()
                (activity as ActivityAddPost).vpAddPost.setCurrentItem(3, true)
            }
        })

        ivImg1 = layoutView?.findViewById<View>(R.id.ivImg1) as ImageView
        ivImg2 = layoutView?.findViewById<View>(R.id.ivImg2) as ImageView
        ivImg3 = layoutView?.findViewById<View>(R.id.ivImg3) as ImageView
        ivImg4 = layoutView?.findViewById<View>(R.id.ivImg4) as ImageView
        ivCross1 = layoutView?.findViewById<View>(R.id.ivCross1) as ImageView
        ivCross2 = layoutView?.findViewById<View>(R.id.ivCross2) as ImageView
        ivCross3 = layoutView?.findViewById<View>(R.id.ivCross3) as ImageView
        ivCross4 = layoutView?.findViewById<View>(R.id.ivCross4) as ImageView
        // Clearing slot 1 hides its cross, restores the placeholder, drops the local file and
        // server name, and records image_one in alRemovedImages. uploadingImage is set to this
        // slot directly, not through nextEmptySlot. For example, clearing slot 3 while slot 1 is
        // empty makes the next pick fill slot 3.
        ivCross1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ivCross1.visibility = View.GONE
                uploadingImage = 1
                ivImg1.setImageDrawable(null)
                ivImg1.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity!!,
                        R.drawable.icon_no_image
                    )
                )
                (activity as ActivityAddPost).imageFile1 = null
                (activity as ActivityAddPost).imageOne = ""
                (activity as ActivityAddPost).alRemovedImages.add("image_one")
            }
        })
        // Same clearing steps as slot 1, for slot 2, recording image_two.
        ivCross2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ivCross2.visibility = View.GONE
                uploadingImage = 2
                ivImg2.setImageDrawable(null)
                ivImg2.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity!!,
                        R.drawable.icon_no_image
                    )
                )
                (activity as ActivityAddPost).imageFile2 = null
                (activity as ActivityAddPost).imageTwo = ""
                (activity as ActivityAddPost).alRemovedImages.add("image_two")
            }
        })
        // Same clearing steps as slot 1, for slot 3, recording image_three.
        ivCross3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ivCross3.visibility = View.GONE
                uploadingImage = 3
                ivImg3.setImageDrawable(null)
                ivImg3.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity!!,
                        R.drawable.icon_no_image
                    )
                )
                (activity as ActivityAddPost).imageFile3 = null
                (activity as ActivityAddPost).imageThree = ""
                (activity as ActivityAddPost).alRemovedImages.add("image_three")
            }
        })
        // Same clearing steps as slot 1, for slot 4, recording image_four.
        ivCross4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ivCross4.visibility = View.GONE
                uploadingImage = 4
                ivImg4.setImageDrawable(null)
                ivImg4.setImageDrawable(
                    ContextCompat.getDrawable(
                        activity!!,
                        R.drawable.icon_no_image
                    )
                )
                (activity as ActivityAddPost).imageFile4 = null
                (activity as ActivityAddPost).imageFour = ""
                (activity as ActivityAddPost).alRemovedImages.add("image_four")
            }
        })

        ivAddImage = layoutView?.findViewById<View>(R.id.ivAddImage) as ImageView
        ivAddImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // uploadingImage is -1 either when nextEmptySlot found all four crosses visible or
                // when edit mode loaded a slot-4 server image. Taps then do nothing.
                if (uploadingImage != -1) {
                    animationBounce(v)
                    openImageIntent()
                }

            }
        })

        // Each non-empty server image name is loaded from URL_BASE_IMAGE plus the name, and its
        // cross is shown. Each hit sets uploadingImage to the following slot, so the last hit
        // decides. Names in slots 1 and 3 give 4, a slot-4 name gives -1 whatever the other slots
        // hold, and no names leave it at 1.
        if ((activity as ActivityAddPost).isEditPost) {
            if ((activity as ActivityAddPost).imageOne != null && (activity as ActivityAddPost).imageOne != "") {
                Glide.with(this@FragmentAddPost3)
                    .asBitmap()
                    .load(AppConstants.URL_BASE_IMAGE + (activity as ActivityAddPost).imageOne)
                    .apply(requestOptions!!)
                    .into(ivImg1)
                ivCross1.visibility = View.VISIBLE
                uploadingImage = 2
            }
            if ((activity as ActivityAddPost).imageTwo != null && (activity as ActivityAddPost).imageTwo != "") {
                Glide.with(this@FragmentAddPost3)
                    .asBitmap()
                    .load(AppConstants.URL_BASE_IMAGE + (activity as ActivityAddPost).imageTwo)
                    .apply(requestOptions!!)
                    .into(ivImg2)
                ivCross2.visibility = View.VISIBLE
                uploadingImage = 3
            }
            if ((activity as ActivityAddPost).imageThree != null && (activity as ActivityAddPost).imageThree != "") {
                Glide.with(this@FragmentAddPost3)
                    .asBitmap()
                    .load(AppConstants.URL_BASE_IMAGE + (activity as ActivityAddPost).imageThree)
                    .apply(requestOptions!!)
                    .into(ivImg3)
                ivCross3.visibility = View.VISIBLE
                uploadingImage = 4
            }
            if ((activity as ActivityAddPost).imageFour != null && (activity as ActivityAddPost).imageFour != "") {
                Glide.with(this@FragmentAddPost3)
                    .asBitmap()
                    .load(AppConstants.URL_BASE_IMAGE + (activity as ActivityAddPost).imageFour)
                    .apply(requestOptions!!)
                    .into(ivImg4)
                ivCross4.visibility = View.VISIBLE
                uploadingImage = -1
            }
        }
    }

    private fun openImageIntent() {

        // Each tap makes a fresh timestamped cache file for the target slot, e.g.
        // IMG2-<millis>.jpg for slot 2. It stores the file on the activity, points outputFileUri
        // at it and raises the slot flag. Any other value of uploadingImage leaves the flags and
        // outputFileUri unchanged.
        if (uploadingImage == 1) {
            (activity as ActivityAddPost).imageFile1 = File(
                activity?.externalCacheDir,
                "IMG1-" + System.currentTimeMillis() + ".jpg"
            )
            outputFileUri = Uri.fromFile((activity as ActivityAddPost).imageFile1)
            isFirstImage = true
        } else if (uploadingImage == 2) {
            (activity as ActivityAddPost).imageFile2 = File(
                activity?.externalCacheDir,
                "IMG2-" + System.currentTimeMillis() + ".jpg"
            )
            outputFileUri = Uri.fromFile((activity as ActivityAddPost).imageFile2)
            isSecondImage = true
        } else if (uploadingImage == 3) {
            (activity as ActivityAddPost).imageFile3 = File(
                activity?.externalCacheDir,
                "IMG3-" + System.currentTimeMillis() + ".jpg"
            )
            outputFileUri = Uri.fromFile((activity as ActivityAddPost).imageFile3)
            isThirdImage = true
        } else if (uploadingImage == 4) {
            (activity as ActivityAddPost).imageFile4 = File(
                activity?.externalCacheDir,
                "IMG4-" + System.currentTimeMillis() + ".jpg"
            )
            outputFileUri = Uri.fromFile((activity as ActivityAddPost).imageFile4)
            isFourthImage = true
        }

        // Builds one explicit intent per installed camera app, each told to write its photo to
        // outputFileUri. With no camera app found, the chooser offers only the gallery.
        val cameraIntents = ArrayList<Intent>()
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val packageManager = activity?.packageManager
        val listCam = packageManager!!.queryIntentActivities(captureIntent, 0)
        for (res in listCam) {
            val packageName = res.activityInfo.packageName
            val intent = Intent(captureIntent)
            intent.setComponent(ComponentName(res.activityInfo.packageName, res.activityInfo.name))
            intent.setPackage(packageName)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
            cameraIntents.add(intent)
        }

        // The gallery pick is the chooser's main intent, and the camera intents are added as extra
        // initial choices beside it.
        val galleryIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        galleryIntent.type = "image/*"
        val chooserIntent = Intent.createChooser(
            galleryIntent,
            getString(R.string.txt_select_image)
        )
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            cameraIntents.toTypedArray<Parcelable>()
        )

        // Camera and gallery results both come back under this one code, and onActivityResult
        // tells them apart by the returned Intent.
        startActivityForResult(chooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE)
    }

}
