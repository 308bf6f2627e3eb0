package za.co.brireria.vac.module.checklist

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.adapter.QuestionAdapter
import za.co.brireria.vac.data.QuestionItem
import za.co.brireria.vac.data.ResponseItem
import za.co.brireria.vac.views.ResultActivity

/**
 * View a checklist instance.
 * <p>
 * This activity displays details of a specific checklist instance, fetching data from a remote server via an API.
 * It retrieves the checklist instance slug from the intent, fetches the corresponding data from the server using
 * OkHttp, and populates the UI with the checklist details, including subject, creation date, end time, device name,
 * and user responses.
 * <p>
 * The activity uses a RecyclerView with a QuestionAdapter to display the user's responses, handling both text and image
 * responses (with attachments). If the slug is missing, it navigates to ResultActivity to display an error message;
 * request and parsing errors are shown on screen. It also includes a loading indicator, a back button to exit the
 * activity, and supports theme customization for text and buttons.
 */
class ViewChecklistInstance : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var responseAdapter: QuestionAdapter
    private lateinit var userResponses: List<QuestionItem>
    private lateinit var txtHeading: TextView
    private lateinit var txtDetails: TextView
    private lateinit var txtLoading: TextView
    private lateinit var txtSlug: TextView
    private lateinit var txtSubject: TextView
    private lateinit var txtStatus: TextView
    private lateinit var btnExit: Button
    private var remoteSlug: String = ""

    private val client = OkHttpClient()
    /**
     * The slug is appended to this URL as it is, with no encoding.
     */
    private val url = "${Config.BASE_URL}api/v3/checklist-instance?slug="

    private fun fetchChecklistInstance() {
        // Log fetching activity message to logcat
        Log.e(Config.TAG, "fetching checklist instance from remote server $remoteSlug")

        // The request carries the current access token as a bearer header; an empty token still
        // sends the header.
        val request = Request.Builder().url(url + remoteSlug)
            .addHeader("Authorization", "Bearer ${Config.DEVICE_JWT}").build()

        // Runs on OkHttp's worker thread; every view change below is posted back with
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                runOnUiThread {
                    // Log error message to logcat
                    Log.e(Config.TAG, "Failed to connect to server " + e.message.toString())

                    // Leaves the connection-failure text shown in place of the loading text.
                    txtLoading.text = getString(R.string.serverConnectionFailed)

                    stopLoadingAnimation()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the non-success branch.
                response.use {
                    if (!response.isSuccessful) {
                        runOnUiThread {

                            // Any non-2xx status is shown with its code and loading stops; the
                            // body is not read.
                            txtLoading.text = getString(R.string.serverResponseCode, response.code.toString())
                            stopLoadingAnimation()
                        }
                    } else {
                        // Read the body here, on the worker thread, because the response is closed
                        // once use returns.
                        val result = response.body?.string()

                        runOnUiThread {
                            // Log checklist instance data to logcat
                            Log.e(Config.TAG, "Checklist instance data $result")

                            txtLoading.text = ""

                            txtLoading.visibility = View.GONE

                            // Render checklist instance data response
                            renderChecklistInstance(result!!)
                        }
                    }
                }
            }
        })
    }

    /**
     * Expects an object with a checklist_instance object and an answers array; any missing key
     * throws and falls to the catch, which shows the parse error in the heading.
     */
    private fun renderChecklistInstance(result: String) {
        try {
            val responseObject = JSONObject(result)

            val checklistInstance = responseObject.getJSONObject("checklist_instance")

            val answers = responseObject.getJSONArray("answers")

            // Log checklist instance data to logcat
            Log.e(Config.TAG, "Checklist instance data ${checklistInstance}")

            // Extract only data from checklist instance data response
            val heading = checklistInstance.getString("name")
            val subject = checklistInstance.getString("subject")
            val created = checklistInstance.getString("created_date")
            val endTime = checklistInstance.getString("end_time")
            val device = checklistInstance.getString("device_name")

            // Update checklist instance details
            txtHeading.text = heading
            txtSubject.text = subject

            // An empty subject hides its view instead of leaving a blank line.
            if(subject=="") {
                txtSubject.visibility = View.GONE
            }

            @SuppressLint("SetTextI18n") val details = "Started: $created\nEnded: $endTime\nDevice: $device"

            txtDetails.text = details

            // Update user responses
            var valueEntity: ResponseItem
            var url: String

            userResponses = ArrayList()
            // Process checklist questions
            for (i in 0 until answers.length()) {
                val item: JSONObject = answers.getJSONObject(i)

                val question = item.getString("question")
                val response = item.getString("response")
                val questionTypeId = item.getString("question_type_id")

                // Base for attachment links; each image answer adds its id and the as-image filter
                // to it.
                url = "${Config.BASE_URL}api/v3/attachment"

                if (questionTypeId == "4") {
                    // A comma-separated response holds several attachment ids, each becoming its
                    // own image. For example, "12,15" gives two images, with id=12 and id=15.
                    if (response.contains(",")) {
                        val valueIds = response.split(",")

                        // Declare an empty MutableList<ResponseItem>
                        val complexList: MutableList<ResponseItem> = mutableListOf()

                        valueIds.forEach { id ->
                            val urlId = "$url?id=$id&filter=as-image"

                            valueEntity = ResponseItem.ImageResponse(urlId)

                            complexList.add(valueEntity)
                        }
                        userResponses += QuestionItem(question, complexList)
                    } else {
                        // A single id, including an empty response, still gives one image link.
                        url = "$url?id=$response&filter=as-image"
                        userResponses += QuestionItem(question, listOf(ResponseItem.ImageResponse(url)))
                    }
                } else if (questionTypeId == "8") {
                    // This exact text means no signature, so it is shown as text instead of an
                    // image.
                    if (response == "Not Answered") {
                        userResponses += QuestionItem(question, listOf(ResponseItem.TextResponse(response)))
                    } else {
                        // Signature images come from the static images path, named by
                        // attached_signature.
                        url = "${Config.BASE_URL}" + "static/images/" + item.getString("attached_signature")
                        userResponses += QuestionItem(question, listOf(ResponseItem.ImageResponse(url)))
                    }
                } else {
                    // Every other question type shows the raw response as text.
                    userResponses += QuestionItem(question, listOf(ResponseItem.TextResponse(response)))
                }
            }

            // Update RecyclerView
            responseAdapter = QuestionAdapter(this, userResponses)

            // The adapter is set only after every answer parses, so one bad answer leaves the list
            // empty.
            recyclerView.adapter = responseAdapter

        } catch (e: Exception) {
            txtHeading.text = getString(R.string.checklistInstanceParseError)

            // Log error message to logcat
            Log.e(Config.TAG, "Error parsing checklist instance data " + e.toString())
        }

    }

    private fun startLoadingAnimation() {
        // Fades from invisible to visible over 250 ms and then back, forever, so one blink takes
        // 500 ms until stopLoadingAnimation clears it.
        val anim = AlphaAnimation(0.0f, 1.0f).apply {
            duration = 250
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }

        txtLoading.startAnimation(anim)
    }

    private fun stopLoadingAnimation() {
        txtLoading.clearAnimation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set layout
        setContentView(R.layout.view_checklist_instance)

        // Get checklist instance slug from intent
        remoteSlug = intent.getStringExtra("remoteSlug") ?: ""

        // Without a slug there is nothing to fetch, so an error is shown in ResultActivity.
        if(remoteSlug == "") {
            // Instantiate result intent
            val resultIntent = Intent(this, ResultActivity::class.java)
            // Add result activity intent data
            resultIntent.putExtra("state", "error")
            resultIntent.putExtra("message", "Checklist instance slug not set")

            // Start ResultActivity
            startActivity(resultIntent)

            // Finish this activity
            finish()
            return

        }

        // Initialize widgets
        txtStatus = findViewById(R.id.txtStatus)
        txtHeading = findViewById(R.id.txtHeading)
        txtSlug = findViewById(R.id.txtSlug)
        txtLoading = findViewById(R.id.txtLoading)
        txtSubject = findViewById(R.id.txtSubject)
        txtDetails = findViewById(R.id.txtDetails)
        btnExit = findViewById(R.id.btnExit)
        recyclerView = findViewById(R.id.recyclerView)

       // A RecyclerView shows nothing until it has a layout manager, so set it before any adapter
       // arrives.
       recyclerView.layoutManager = LinearLayoutManager(this)

        btnExit.setOnClickListener {
            finish()
        }

        Config.THEME.setButtonState(this, btnExit, true)
        Config.THEME.setTextColours(this, arrayOf(txtHeading, txtSubject, txtDetails))
        Config.THEME.setTextColours(
            this,
            arrayOf(txtLoading, txtSlug),
            Config.THEME.getSecondary()
        )

        // Shows the requested slug even if the fetch fails.
        txtSlug.text = remoteSlug

        // Initialize checklist instance details
        startLoadingAnimation()
        // The animation starts first so the loading text blinks while the request runs; every
        // result path stops it or hides the text.
        fetchChecklistInstance()
    }
}
