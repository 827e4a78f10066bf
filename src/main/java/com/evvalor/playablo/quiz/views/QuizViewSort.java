/*
 * Shows a two-group sorting question: the learner drags each option from a shuffled grid into one
 * of two labelled containers. displayQuestion reads the question JSON. It sets up the two
 * container holders, which are kept in mapSortContainer by group tag. It builds one SortOptionData
 * per option, holding the tag of the group it belongs to, and hands these to the RecyclerView
 * adapter. A touch on an option starts a platform drag. The containers' drag listener tracks which
 * container is under the finger, and onDragEnd moves the button into that container and stacks it
 * there. getUserEnteredAnswer writes the placement as "group1Ids=group2Ids". calculateResult
 * compares each placed option's current group with its correct group. Review mode rebuilds the
 * placement from the saved answer string.
 */
package com.evvalor.playablo.quiz.views;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.activities.ActivityQuizPlay;
import com.evvalor.playablo.data.EnumSubmitBtnStatus;
import com.evvalor.playablo.quiz.views.OptionBtnBase.EnumOptionType;
import com.evvalor.playablo.quiz.views.OptionBtnBase.EnumQuestionOptionStatus;
import com.cyterix.decider.base.config.DisplayConfig;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.ImageUtils;
import com.cyterix.decider.base.utils.Logging;
import com.cyterix.decider.base.utils.SoundFactory;
import com.cyterix.decider.base.utils.Utils;

import io.github.kexanie.library.MathView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizViewSort extends QuizPlayViewBase {

	/**
	 * Log tag used by getUserEnteredAnswer.
	 */
	private static final String TAG = QuizViewSort.class.getSimpleName();
	
	private static final String TAG_DRAG_BTN = "dragButton";
	
	/**
	 * Shows the question text set in displayQuestion.
	 */
	protected MathView tvQuestionText;
	
	/**
	 * Every option parsed from the JSON, shuffled in bindQuestionOptions; its size is the total
	 * that isAllOptionsPlaced compares against.
	 */
	private ArrayList<SortOptionData> arrOptionsData = new ArrayList<SortOptionData>();
	/**
	 * Shallow clone of arrOptionsData that feeds the grid; entries are removed as options are
	 * dragged out, so it shrinks while arrOptionsData keeps every option.
	 */
	private ArrayList<SortOptionData> arrAdapterData = new ArrayList<SortOptionData>();

	private RelativeLayout leftSortContainer, rightSortContainer, tempPlacementOPtionItem;
	private RecyclerView scrollOption;
	private LinearLayout sortContainer;
	
	/**
	 * These tags are the JSON keys of the two groups, the keys of mapSortContainer, and the values
	 * stored in each option's correct and current placement tags.
	 */
	private static final String TAG_GROUP_1 = "group1";
	private static final String TAG_GROUP_2 = "group2";
	
	/**
	 * Set on ACTION_DOWN in onOptionTouch and read by onDragEnd when the drag finishes.
	 */
	private SortOptionData currentDraggingOptionData = null;
	private MultipleChoiceOptionBtn currentDraggingOptionBtn = null;
	private SortOptionData newOptionData = null;
	/**
	 * After bindSortContainerData succeeds this holds one holder for each group tag; many methods
	 * call get() on both tags without a null check.
	 */
	private HashMap<String, SortContainerHolder> mapSortContainer = new HashMap<String, QuizViewSort.SortContainerHolder>();
	/**
	 * Review only: stays true unless the saved answer lists fewer ids than there are options;
	 * while true, review-built buttons are collected into arrOptionsBtnViews.
	 */
	boolean hideOptionsContainer = true;
	/**
	 * Copied from the displayCorrectAnswer flag at the end of calculateResult; once true, touches
	 * are consumed without starting a drag.
	 */
	private boolean resultCalculated = false;

	/**
	 * Buttons bound by the adapter, plus review-built ones; used to find a button by option id in
	 * review and to disable every button after a result.
	 */
	private ArrayList<MultipleChoiceOptionBtn> arrOptionsBtnViews = new ArrayList<MultipleChoiceOptionBtn>();
	/**
	 * On ACTION_DOWN it records the button and its data, redraws the button and starts a drag; it
	 * returns true for every event so the button keeps the gesture.
	 */
	private View.OnTouchListener onOptionTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (resultCalculated) {
				return true;
			}

			// Only the down event starts a drag; movement and release are then handled by the
			// platform drag framework through onSortContainerDrag.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				currentDraggingOptionBtn = (MultipleChoiceOptionBtn) v;
				currentDraggingOptionData = (SortOptionData) v.getTag(R.id.mmcq_tag_option_data);
				currentDraggingOptionBtn.displayDetails(currentDraggingOptionData.getLabel(), currentDraggingOptionData.getOptionType(), false, false, true);
				dragOptionView(currentDraggingOptionBtn);
			}
			
			return true;
		}
	};
	
	/**
	 * The container the drag is currently over, or null after it exits; onDragEnd places the
	 * option only when this is non-null, so releasing outside both containers leaves the option
	 * where it was.
	 */
	private SortContainerHolder currentFocussedHolder = null;
	private View.OnDragListener onSortContainerDrag = new View.OnDragListener() {
		
		@Override
		public boolean onDrag(View v, DragEvent event) {
			// Two-step lookup: the drag view's tag is its container RelativeLayout (set in
			// configGroupView), and that container's tag is its SortContainerHolder.
			View pView = (View) v.getTag();
			if (!ActivityQuizPlay.isQuesFinished) {
				SortContainerHolder holder = (SortContainerHolder) pView.getTag();
				switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_ENTERED : { 
						currentFocussedHolder = holder; 
						setSortContainerUIStatus(pView, holder, true);
						
					} 
					break;
					
					case DragEvent.ACTION_DRAG_EXITED : {
						currentFocussedHolder = null;
						setSortContainerUIStatus(pView, holder, false);
					}
					break;
				
					// Both containers return true for every drag event, so both receive the end
					// event; the first onDragEnd call clears currentFocussedHolder, and the second
					// call then does nothing.
					case DragEvent.ACTION_DRAG_ENDED : {
						SoundFactory.getInstance(mContext).playAudio("option.select.mcq", ActivityQuizPlay.childId);
						setSortContainerUIStatus(pView, holder, false);
						onDragEnd();
					}
					break;
					
					default :
						
				}
			}
			
			return true;
		}
	};
	/**
	 * Option labels read aloud by the info button, appended in reverse of the shuffled order.
	 */
	List<String> speakOptions = new ArrayList<>();
	String speakerText;
	ConstraintLayout infoImage;
	String mySpeechText;
	/**
	 * Question text kept for speech; it is assigned only if reading question_image in
	 * displayQuestion succeeds.
	 */
	String speakingQues;
	private String userEnteredAnswer = "";

	/**
	 * isReviewType must be assigned before configUI, because configUI narrows the option width by
	 * 30dp in review. The info button stays visible only for the "english_icon" source type.
	 */
	public QuizViewSort(Context context, boolean reviewType, String srouceType) {
		super(context, null);
		isReviewType=reviewType;
		LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflator.inflate(R.layout.quiz_type_sort, this);
		tvQuestionText = (MathView)findViewById(R.id.tvQuestionText);
		configUI();

		infoImage = (ConstraintLayout) findViewById(R.id.btnInfo);
		if (!"english_icon".equals(srouceType)) {

			infoImage.setVisibility(GONE);
		}
		infoImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// Speech runs on a new thread because Utils.sleep pauses between phrases (2000 ms
				// after the question and after "Options are", 1000 ms after each option), which
				// would otherwise block the UI thread.
				new Thread() {
					@Override
					public void run() {
						super.run();
						if (mTextToSpeech.isSpeaking()) {
							mTextToSpeech.stop();
						}
						if (!speakOptions.isEmpty()) {
							try {
								Utils.speak(speakingQues, mTextToSpeech);

								Utils.sleep(2000);

								Utils.speak("Options are", mTextToSpeech);


								Utils.sleep(2000);

								for (int i = 0; i < speakOptions.size(); i++) {
									Utils.speak(speakOptions.get(i), mTextToSpeech);

									Utils.sleep(1000);

								}
							} catch (Throwable e) {
								e.printStackTrace();
							}

						}else {
							Utils.speak(speakingQues, mTextToSpeech);
						}
					}
				}.start();


			}
		});

	}
	
	/**
	 * Non-review convenience constructor.
	 */
	public QuizViewSort(Context context, String srouce_type) {
		this(context, false, srouce_type);

	}

	/**
	 * Sizes the options from the screen. Half of (display width minus 2×15dp minus the container
	 * spacing) gives one container's width, which loses another 30dp in review. For example, with
	 * a width of 1080px, 15dp as 45px and a spacing of 30px, (1080−90−30)/2 = 480; outside review,
	 * each option is then 480 − 7×30 = 270px wide.
	 */
	private void configUI() {
		leftSortContainer = (RelativeLayout)findViewById(R.id.leftSortContainer);
		rightSortContainer = (RelativeLayout)findViewById(R.id.rightSortContainer);
		scrollOption = (RecyclerView)findViewById(R.id.optionScroll);
		
		int containerWidth = (DisplayConfig.getInstance(mContext).getCurrentDisplayWidth() - (2 * DisplayUtils.convertDpToPixel(mContext, 15f)) - (int)mContext.getResources().getDimension(R.dimen.quiz_sort_container_space))/2;
		containerWidth -= DisplayUtils.convertDpToPixel(mContext, isReviewType ? 30 : 0);
		
		innerOptionWidth = containerWidth;
		innerOptionMaxHeight = (int)mContext.getResources().getDimension(R.dimen.quiz_sort_inner_item_max_height);
		innerOptionSpacing = (int)mContext.getResources().getDimension(R.dimen.quiz_sort_container_space);
		// Options always use the fixed maximum height; nothing scales it down.
		innerOptionHeight = innerOptionMaxHeight;
		innerOptionWidth = innerOptionWidth - (7 * innerOptionSpacing);
		
	}
	
	private int innerOptionMaxHeight;
	private int innerOptionSpacing;
	private int innerOptionWidth;
	private int innerOptionHeight;
	
	/**
	 * The listener is stored before bindOptions runs, because bindOptions starts the timer through
	 * it. resultCalculated is reset so drags work again for a new question.
	 */
	@Override
	public void displayQuestion(JSONObject jsonQuestionData, QuizPlayViewListener quizPlayListener) {
		setQuizPlayListener(quizPlayListener);
		this.jsonQuestionData = jsonQuestionData;
		resultCalculated = false;
		
		String question_text = "";
		try {
			question_text = this.jsonQuestionData.getString("question_text");
			// The value is discarded; if the key is missing this throws, and speakingQues is then
			// left unassigned even though the question text was read.
			this.jsonQuestionData.getString("question_image");
			speakingQues=question_text;

		} catch (Exception e) {
			e.printStackTrace();
		}
		tvQuestionText.setText(question_text);
		
		bindSortContainerData();
		bindOptions();
		// displayReview passes a null listener, so the submit button is never touched in review.
		if(!isReviewType)
			quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.ARRANGE);
	}
	
	/**
	 * Reads both groups' titles and correct-id lists; the first JSON failure skips everything
	 * after it, so a missing group2 leaves only group1 configured.
	 */
	private void bindSortContainerData() {
		String label1 = "", label2 = "";
		try {
			JSONObject jsonContainerData1 = jsonQuestionData.getJSONObject(TAG_GROUP_1);
			JSONObject jsonContainerData2 = jsonQuestionData.getJSONObject(TAG_GROUP_2);
			
			label1 = jsonContainerData1.getString("title");
			label2 = jsonContainerData2.getString("title");
			JSONArray arrRightOptions1 = jsonContainerData1.getJSONArray("right_metadata_ids");
			
			configGroupView(label1, leftSortContainer, TAG_GROUP_1, arrRightOptions1);
			JSONArray arrRightOptions2 = jsonContainerData2.getJSONArray("right_metadata_ids");
			configGroupView(label2, rightSortContainer, TAG_GROUP_2, arrRightOptions2);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the correct ids into an int array, where any entry that fails to parse stays 0. It
	 * builds the holder, links dragView to container to holder through view tags, registers the
	 * holder in mapSortContainer and attaches the drag listener.
	 */
	private void configGroupView(String label, RelativeLayout containerView, String tag, JSONArray jsonData) {
		TextView tvContainerLabel = (TextView)containerView.findViewById(R.id.tvContainerLabel);
		FrameLayout sortOptionsHolder = (FrameLayout)containerView.findViewById(R.id.sortOptionsHolder);
		
		int arrRightOptions[] = new int[jsonData.length()];
		for (int i = 0; i < jsonData.length(); i++) {
			try {
				arrRightOptions[i] = jsonData.getInt(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		SortContainerHolder containerHolder = new SortContainerHolder(containerView, arrRightOptions, tag);
		
		RelativeLayout backgroundView = (RelativeLayout)containerView.findViewById(R.id.dragView);
		backgroundView.setTag(containerView);
		containerView.setTag(containerHolder);
		mapSortContainer.put(tag, containerHolder);
		backgroundView.setOnDragListener(onSortContainerDrag);
		
		tvContainerLabel.setText(label);
	}
	
	/**
	 * Linear scan of group1's correct ids. Any option not listed there, or any lookup that fails,
	 * counts as group2. For example, with group1 ids [3,7], option 5 returns false and goes to
	 * group2.
	 */
	private boolean isOptionBelongsToLeftGroup(int optionId) {
		boolean isBelongToLeft = false;
		try {
			JSONArray jsonArray = jsonQuestionData.getJSONObject(TAG_GROUP_1).getJSONArray("right_metadata_ids");
			for (int i = 0; i < jsonArray.length(); i++) {
				int id = jsonArray.getInt(i);
				if (id == optionId) {
					isBelongToLeft = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isBelongToLeft;
	}
	
	/**
	 * Builds one SortOptionData per JSON option, holding its correct group tag; a parse failure
	 * stops the loop but keeps the options already added.
	 */
	private void bindOptions() {
		try {
			JSONArray jsonArray = jsonQuestionData.getJSONArray("options");
			for (int i = 0; i < jsonArray.length (); i++) {
				JSONObject jsonOption = jsonArray.getJSONObject(i);
				
				int optionId = jsonOption.getInt("metadata_id");
				String label = jsonOption.getString("value");
				EnumOptionType optionType = EnumOptionType.getOptionType(jsonOption.getString("source_type"));
				
				SortOptionData optionData;
				
				if (isOptionBelongsToLeftGroup(optionId)) {
					optionData = new SortOptionData(optionId, label, optionType, TAG_GROUP_1);
				} else {
					optionData = new SortOptionData(optionId, label, optionType, TAG_GROUP_2);
				}
				arrOptionsData.add(optionData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A saved answer such as "1,2=3,4" becomes "1,2,3,4", giving 4 ids. Fewer ids than options
		// means some were left unplaced, so the grid is kept. An empty answer splits into one
		// empty element, so 1 < 4 for four options.
		if (isReviewType) {

			String myString=jsonQuestionData.optString("given_answer_metadata_ids","");
			myString = myString.replaceAll("=", ",");
			String str[] = myString.split(",");
			if (str.length < arrOptionsData.size()) {
				hideOptionsContainer = false;
			}

			if (hideOptionsContainer) {
				scrollOption.setVisibility(View.GONE);
			}
		}
		
		bindQuestionOptions();
		// The timer starts only with a listener, so review mode never starts it.
		if (quizPlayListener != null) {
			quizPlayListener.startTimer();		
		}
	}
	private QuizViewSort.OptionsAdapter adapter;
	
	/**
	 * Clears the button list, shuffles the options and fills the grid. Two columns with reverse
	 * layout put adapter position 0 at the far end, and scrolling to the last item brings the
	 * other end into view.
	 */
	private void bindQuestionOptions() {
		arrOptionsBtnViews.clear();	
		Collections.shuffle(arrOptionsData);
		for(int i=arrOptionsData.size()-1;i>=0;--i) {
			speakOptions.add(arrOptionsData.get(i).getLabel());
		}
		scrollOption.setVisibility(View.VISIBLE);
		GridLayoutManager manager = new GridLayoutManager(mContext, 2);
		manager.setReverseLayout(true);
		scrollOption.setLayoutManager(manager);
		// A shallow clone holds the same SortOptionData objects, which lets onDragEnd find an
		// option in arrAdapterData by identity.
		arrAdapterData = (ArrayList<SortOptionData>) arrOptionsData.clone();
		adapter = new OptionsAdapter(arrAdapterData);

		scrollOption.setAdapter(adapter);
		scrollOption.scrollToPosition(adapter.getItemCount()-1);

		// In review, builds a standalone button per option, tagged with its index and data, so
		// that bindUserEnteredAnswerOptionView can find it by option id.
		if (isReviewType) {
			for (int i = 0; i < arrOptionsData.size(); i++) {
				SortOptionData optionData = arrOptionsData.get(i);
				MultipleChoiceOptionBtn optionBtn = new MultipleChoiceOptionBtn(mContext, null);
				optionBtn.displayDetails(optionData.getLabel(), optionData.getOptionType(), false, false, true);

				optionBtn.setTag(String.valueOf(i));
				optionBtn.setTag(R.id.mmcq_tag_option_data, optionData);
				if (hideOptionsContainer) {
					arrOptionsBtnViews.add(optionBtn);
				}
			}
		}
	}
	
	/**
	 * The clip label and item come from the button's String tag (its adapter position as text);
	 * the cast needs that tag to be a CharSequence, as onBindViewHolder sets it. Drops are handled
	 * through ACTION_DRAG_ENDED, not through this clip.
	 */
	private void dragOptionView(View pDragView) {
		ClipData.Item item = new ClipData.Item((CharSequence) pDragView.getTag());
		String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
		ClipData dragData = new ClipData(pDragView.getTag().toString(), clipDescription, item);
		DragShadowBuilder myShadow = new View.DragShadowBuilder(pDragView);
		pDragView.startDrag(dragData, myShadow, null, 0);
	}
	
	/**
	 * Moves the dragged button into the focused container when the move is allowed. From the grid
	 * (no current tag), an empty placeholder button is inserted at the button's index in its
	 * ConstraintLayout, and the option is removed from the adapter. From the other container, it
	 * is detached from there. A drop onto its own container changes nothing.
	 */
	private void onDragEnd() {
		if (currentFocussedHolder != null && currentDraggingOptionBtn != null) {
			SortOptionData sortOptionData = (SortOptionData) currentDraggingOptionBtn.getTag(R.id.mmcq_tag_option_data);
			boolean isValidPlacement = false;
			String fromTag = sortOptionData.getCurrentPlacedTag();
			// Each container holds at most 4 options; a drop on a full container leaves the button
			// where it was.
			if (mapSortContainer.get(currentFocussedHolder.tag).arrPlacedOptionBtns.size() < 4) {
				if (fromTag == null) {
					isValidPlacement = true;

					ConstraintLayout constraintLayout;
					int currentPos;
					try{
						constraintLayout = (ConstraintLayout) currentDraggingOptionBtn.getParent();
					} catch (Exception e) {
						constraintLayout = null;
						e.printStackTrace();
					}
					// Finds the button's child index by comparing option ids, so the placeholder
					// keeps the grid cell's layout position; it falls back to 0 when no parent was
					// found.
					if (constraintLayout != null) {
						currentPos = 0;
						for (int i = 0; i < constraintLayout.getChildCount(); i++) {
							SortOptionData optionData = (SortOptionData) constraintLayout.getChildAt(i).getTag(R.id.mmcq_tag_option_data);
							if (optionData != null) {
								if (optionData.getId() == ((SortOptionData) currentDraggingOptionBtn.getTag(R.id.mmcq_tag_option_data)).getId()) {
									currentPos = i;
									break;
								}
							}
						}
					} else {
						currentPos = 0;
					}

					// an empty button takes the dragged option's place in the source item
					MultipleChoiceOptionBtn tempOptionBtn = new MultipleChoiceOptionBtn(mContext, null);
					if (constraintLayout != null) {
						constraintLayout.addView(tempOptionBtn, currentPos);
					}

					if (constraintLayout != null) {
						constraintLayout.removeView(currentDraggingOptionBtn);
						SortOptionData objectToBeRemoved=null;
						for (int i=0;i<arrAdapterData.size();i++)
						{
							// Reference comparison works because arrAdapterData shares its objects
							// with the button tags; notifyItemRemoved keeps the grid in step with
							// the shortened list.
							if ((arrAdapterData.get(i) == currentDraggingOptionBtn.getTag(R.id.mmcq_tag_option_data))) {
								 objectToBeRemoved = arrAdapterData.get(i);
								 if(objectToBeRemoved != null) {
									 arrAdapterData.remove(i);
									 adapter.notifyItemRemoved(i);
									 break;
								 }
							}
						}

					}
				} else if (!fromTag.equalsIgnoreCase(currentFocussedHolder.tag)) {
					isValidPlacement = true;
					FrameLayout fLayout = (FrameLayout)currentDraggingOptionBtn.getParent();
					fLayout.removeView(currentDraggingOptionBtn);
					mapSortContainer.get(fromTag).arrPlacedOptionBtns.remove(currentDraggingOptionBtn);
				}
			}
			
			// Adds the button only once it has been detached, since addView on a view that still
			// has a parent would throw.
			if (isValidPlacement && currentDraggingOptionBtn.getParent() == null) {
				sortOptionData.setCurrentPlacedTag(currentFocussedHolder.tag);
				mapSortContainer.get(currentFocussedHolder.tag).arrPlacedOptionBtns.add(currentDraggingOptionBtn);
				currentFocussedHolder.sortOptionsHolder.addView(currentDraggingOptionBtn);
				arrangeOptionsInContainer(currentFocussedHolder);
				
				// The other container is re-stacked as well, because it may just have lost a
				// button and must close the gap.
				String otherTag = currentFocussedHolder.tag.equals(TAG_GROUP_1) ? TAG_GROUP_2 : TAG_GROUP_1;
				arrangeOptionsInContainer(mapSortContainer.get(otherTag));
				
				// Submit becomes available once both containers together hold every option.
				if (isAllOptionsPlaced()) {
					quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.SUBMIT);
				}
			}
			currentFocussedHolder = null;
		}
	}
	
	/**
	 * Swaps in the highlight background while a drag is over the container, and the normal one
	 * otherwise.
	 */
	private void setSortContainerUIStatus(View convertView, SortContainerHolder holder, boolean isHilited) {
		Drawable drawableBg = isHilited ? holder.drawableBgHighlight : holder.drawableBgNormal;
		ImageUtils.setBackgroundDrawable(convertView, drawableBg);
	}
	
	/**
	 * Moves every known button into its correct container and re-stacks both. currentPlacedTag is
	 * left unchanged, so the follow-up calculateResult(false) still compares each option against
	 * where the learner had put it. When this is reached from calculateResult(true), the nested
	 * call sets resultCalculated to false, and the outer call then sets it to true.
	 */
	private void displayCorrectAnswer() {
		mapSortContainer.get(TAG_GROUP_1).arrPlacedOptionBtns.clear();
		mapSortContainer.get(TAG_GROUP_2).arrPlacedOptionBtns.clear();
		
		for (int i = 0; i < arrOptionsBtnViews.size(); i++) {
			MultipleChoiceOptionBtn optionBtn = arrOptionsBtnViews.get(i);
			if (optionBtn.getParent() != null) {
				ViewGroup parent = (ViewGroup) optionBtn.getParent();
				parent.removeView(optionBtn);			
			}
			
			SortOptionData data = (SortOptionData) optionBtn.getTag(R.id.mmcq_tag_option_data);
			
			mapSortContainer.get(data.getCorrectPlacementTag()).arrPlacedOptionBtns.add(optionBtn);
			mapSortContainer.get(data.getCorrectPlacementTag()).sortOptionsHolder.addView(optionBtn);
		}
		
		arrangeOptionsInContainer(mapSortContainer.get(TAG_GROUP_1));
		arrangeOptionsInContainer(mapSortContainer.get(TAG_GROUP_2));
		calculateResult(false, false);
	}
	
	/**
	 * Stacks a container's buttons top to bottom in list order. With a height of 100 and a spacing
	 * of 10, the top margins are 0, 110, 220 and 330. The grid is hidden once every option is
	 * placed.
	 */
	private void arrangeOptionsInContainer(SortContainerHolder holder) {
		ArrayList<MultipleChoiceOptionBtn> arrOptionBtns = holder.arrPlacedOptionBtns;
		int margin = innerOptionSpacing;
		int topMargin = 0;

		if (isAllOptionsPlaced()) {
			scrollOption.setVisibility(View.GONE);
		}

		for (int i = 0; i < arrOptionBtns.size(); i++) {

			MultipleChoiceOptionBtn optionView = arrOptionBtns.get(i);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) optionView.getLayoutParams();
						
			if (i != 0) {
				topMargin += innerOptionHeight + innerOptionSpacing;
			}
			layoutParams.width = innerOptionWidth;
			layoutParams.height = innerOptionHeight;
			layoutParams.leftMargin = margin;
			layoutParams.topMargin = topMargin;
			
			optionView.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Equal counts mean every option is placed; this relies on each button being in at most one
	 * container list.
	 */
	private boolean isAllOptionsPlaced() {
		int totalSize = mapSortContainer.get(TAG_GROUP_1).arrPlacedOptionBtns.size() + mapSortContainer.get(TAG_GROUP_2).arrPlacedOptionBtns.size();
		return (totalSize == arrOptionsData.size());
	}
	
	/**
	 * Binds grid buttons, setting the position and data tags used by dragging and lookups; touch
	 * is wired only outside review.
	 */
	private class OptionsAdapter extends RecyclerView.Adapter {

		LayoutInflater inflater;
	    ArrayList<SortOptionData> arrData = new ArrayList<>();
	    
	    public class ViewHolder extends RecyclerView.ViewHolder {
	        MultipleChoiceOptionBtn optionBtn;
	        public ViewHolder(View itemView) {
		        super(itemView);
		        optionBtn =  itemView.findViewById(R.id.optionBtn1);
		    }
	    }
	    
	    public OptionsAdapter(ArrayList<SortOptionData> arrData) {
	        this.arrData = arrData;
	        inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}

	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        View rootView = inflater.inflate(R.layout.sort_single_option, parent, false);
	        ViewHolder viewHolder = new ViewHolder(rootView);
	       return viewHolder;
	    }

		@Override
	    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			ViewHolder holder = (ViewHolder) viewHolder;
			MultipleChoiceOptionBtn optionBtn = holder.optionBtn;
			SortOptionData data = arrData.get(position);
			optionBtn.displayDetails(data.getLabel(), data.getOptionType(), false, false, true);
			optionBtn.setTag(String.valueOf(position));
			optionBtn.setTag(R.id.mmcq_tag_option_data, data);
			if(!isReviewType)
				optionBtn.setOnTouchListener(onOptionTouch);

			// Recycled holders rebind the same button, so the contains check keeps duplicates out
			// of arrOptionsBtnViews.
			if (!arrOptionsBtnViews.contains(optionBtn))
				arrOptionsBtnViews.add(optionBtn);
	    }
		
		@Override
	    public int getItemCount() {
	        return arrData.size();
	    }
		
	}
	
	/**
	 * Per-container state: its views, correct ids, both backgrounds, its group tag, and the
	 * buttons placed in it.
	 */
	private class SortContainerHolder {
		public RelativeLayout convertView;
		public FrameLayout sortOptionsHolder;
		public int arrRightOptions[];
		public Drawable drawableBgNormal, drawableBgHighlight;
		public String tag = "";
		
		/**
		 * List order is stacking order in arrangeOptionsInContainer; onDragEnd caps it at 4.
		 */
		public ArrayList<MultipleChoiceOptionBtn> arrPlacedOptionBtns = new ArrayList<MultipleChoiceOptionBtn>();
		
		public SortContainerHolder(RelativeLayout containerView, int arrRightOptions[], String tag) {
			convertView = containerView;
			sortOptionsHolder = (FrameLayout) convertView.findViewById(R.id.sortOptionsHolder);
			this.arrRightOptions = arrRightOptions;
			drawableBgNormal = getResources().getDrawable(R.drawable.quiz_sort_container_bg);
			drawableBgHighlight = getResources().getDrawable(R.drawable.quiz_sort_container_bg_highlight);
			this.tag = tag;
		}

	}
	
	/**
	 * Per-option data: the correct group tag is fixed at construction, while the current tag stays
	 * null until the option is placed in a container.
	 */
	public class SortOptionData {
		private int id;
		private String label;
		private EnumOptionType optionType;
		private String correctPlacementTag;
		private String currentPlacedTag;
		
		public SortOptionData(int id, String label, EnumOptionType optionType, String tag) {
			this.id = id;
			this.label = label;
			this.optionType = optionType;
			correctPlacementTag = tag;
		}

		public int getId() {
			return id;
		}
		
		public String getCurrentPlacedTag() {
			return currentPlacedTag;
		}
		
		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public EnumOptionType getOptionType() {
			return optionType;
		}

		public String getCorrectPlacementTag() {
			return correctPlacementTag;
		}
		
		public void setCurrentPlacedTag(String tag) {
			currentPlacedTag = tag;
		}
		
		public boolean isPlacedInContainer() {
			return (currentPlacedTag != null);
		}
	}
	
	/**
	 * A correct answer is not rebuilt, and the result is computed with displayCorrectAnswer set to
	 * true. Otherwise the question is redisplayed, the saved placement is restored, and the result
	 * is computed without revealing.
	 */
	@Override
	public boolean displayReview(JSONObject jsonQuestionData, boolean isCorrectAnswer) {
		isReviewType = true;
		if (!isCorrectAnswer) {
			displayQuestion(jsonQuestionData, null);
			bindUserEnteredAnswer();
		}
		return calculateResult(isCorrectAnswer, false);
	}
	
	/**
	 * Splits the saved answer on "=": the first part is group1's ids and the second is group2's.
	 * For example, "5,9=" splits to ["5,9"] because trailing empty strings are dropped, so only
	 * group1 is bound.
	 */
	private void bindUserEnteredAnswer() {
		String answer = "";
		try {
		     answer = jsonQuestionData.getString("given_answer_metadata_ids");
		     String queArray[] = answer.split("=");

		     if(queArray.length!=0) {
			     String group_1[] = queArray[0].split(",");
			     bindUserEnteredAnswerOptionView(group_1,TAG_GROUP_1);
			     if (queArray.length > 1) {
				     String group_2[] = queArray[1].split(",");
				     bindUserEnteredAnswerOptionView(group_2,TAG_GROUP_2);
			     }
		     }
		} catch (Exception e) {
			e.printStackTrace();
		}
		arrangeOptionsInContainer(mapSortContainer.get(TAG_GROUP_1));
		arrangeOptionsInContainer(mapSortContainer.get(TAG_GROUP_2));
	}
	
	/**
	 * Matches each id to a button in arrOptionsBtnViews by option id, then places it. Empty ids
	 * are skipped. A non-numeric id throws NumberFormatException, which the caller catches, so the
	 * remaining ids are not bound.
	 */
	private void bindUserEnteredAnswerOptionView(String[] group, String tag) {
		
		for(String ans:group) {
			if(!ans.isEmpty()) {
				SortOptionData sortOptionData = null;
				MultipleChoiceOptionBtn optionBtn = null;
				for (MultipleChoiceOptionBtn btn : arrOptionsBtnViews) {

					sortOptionData = (SortOptionData) btn.getTag(R.id.mmcq_tag_option_data);
					if (sortOptionData.id == Integer.parseInt(ans)) {
						optionBtn = btn;
						break;
					}

				}
				if (optionBtn != null) {
					sortOptionData.setCurrentPlacedTag(tag);
					mapSortContainer.get(tag).arrPlacedOptionBtns.add(optionBtn);
					mapSortContainer.get(tag).sortOptionsHolder.addView(optionBtn);

				}
			}
		}
	}
	
	/**
	 * Writes group1's ids, "=", then group2's ids. For example, options 3 and 7 in group1 and
	 * option 5 in group2 give "3,7=5"; if group2 is empty the result is "3,7=".
	 */
	@Override
	public String getUserEnteredAnswer() {
		userEnteredAnswer="";
		ArrayList<MultipleChoiceOptionBtn> groupOnePlacedBtn = mapSortContainer.get(TAG_GROUP_1).arrPlacedOptionBtns;
		ArrayList<MultipleChoiceOptionBtn> groupTwoPlacedBtn = mapSortContainer.get(TAG_GROUP_2).arrPlacedOptionBtns;
		
		StringBuffer group1Id = new StringBuffer();
		StringBuffer group2Id = new StringBuffer();
		
		getUserEnteredAnsewer(TAG_GROUP_1, groupOnePlacedBtn, group1Id, group2Id);
		getUserEnteredAnsewer(TAG_GROUP_2, groupTwoPlacedBtn, group2Id, group1Id);
		
		
		userEnteredAnswer = group1Id.toString()+"="+group2Id.toString();
		Logging.d(TAG, "in sort user enteredAnswer ="+userEnteredAnswer);
		return userEnteredAnswer;
	}
	
	/**
	 * Appends each placed option's id to the first buffer when its current tag equals tag, and to
	 * the second otherwise. The caller swaps the buffers on the second call so each group writes
	 * into its own.
	 */
	private void getUserEnteredAnsewer(String tag, ArrayList<MultipleChoiceOptionBtn> arrPlacedOptionBtns, StringBuffer group1Id , StringBuffer group2Id) {
		for (int i = 0; i < arrPlacedOptionBtns.size(); i++) {
			SortOptionData data = (SortOptionData) arrPlacedOptionBtns.get(i).getTag(R.id.mmcq_tag_option_data);
			if (data.getCurrentPlacedTag().equals(tag)) {
				group1Id.append((group1Id.toString().isEmpty() ? "" : ",")+data.getId());
			} else {
				group2Id.append ((group2Id.toString().isEmpty() ? "" : ",")+data.getId());
			}			
		}
	}

	/**
	 * groupTwoPlacedBtn holds the TAG_GROUP_1 list and groupOnePlacedBtn holds the TAG_GROUP_2
	 * list; both are checked the same way, so the combined result is the same.
	 */
	@Override
	public boolean calculateResult(boolean displayCorrectAnswer, boolean isQuitting) {
		ImageUtils.setBackgroundDrawable(leftSortContainer, getResources().getDrawable(R.drawable.quiz_sort_container_bg));
		ImageUtils.setBackgroundDrawable(rightSortContainer, getResources().getDrawable(R.drawable.quiz_sort_container_bg));
		
		ArrayList<MultipleChoiceOptionBtn> groupTwoPlacedBtn = mapSortContainer.get(TAG_GROUP_1).arrPlacedOptionBtns;
		ArrayList<MultipleChoiceOptionBtn> groupOnePlacedBtn = mapSortContainer.get(TAG_GROUP_2).arrPlacedOptionBtns;
		boolean isAnswerCorrect = false;
		
		boolean isGroupOneCorrect = isSortedCorrectly(groupTwoPlacedBtn);
		boolean isGroupTwoCorrect = isSortedCorrectly(groupOnePlacedBtn);
		
		isAnswerCorrect = isGroupOneCorrect && isGroupTwoCorrect;
		
		// Right and wrong marks appear only when the answer is correct, when revealing, or in
		// review; a wrong live answer without a reveal stays unmarked.
		if (isAnswerCorrect || displayCorrectAnswer || isReviewType) {
			bindAnswerStatus(groupTwoPlacedBtn, displayCorrectAnswer);
			bindAnswerStatus(groupOnePlacedBtn, displayCorrectAnswer);
		}
		
		// nothing placed in either group
		boolean nonAnwering = groupTwoPlacedBtn.size() == 0 && groupOnePlacedBtn.size() == 0;
		// isSortedCorrectly returns true for empty lists, so an answer with nothing placed would
		// otherwise count as correct.
		if (nonAnwering) {
			isAnswerCorrect = false;
		}
		
		// displayCorrectAnswer fills both lists. nonAnwering was computed before that, so when
		// nothing had been placed, every newly placed button is marked right.
		if (displayCorrectAnswer && !isAnswerCorrect) {
			displayCorrectAnswer();
			
			if (nonAnwering) {
				// Non answering blue
				for (int i = 0; i < groupTwoPlacedBtn.size(); i++) {
					groupTwoPlacedBtn.get(i).setHightlight(EnumQuestionOptionStatus.RIGHT);
				}
				for (int i = 0; i < groupOnePlacedBtn.size(); i++) {
					groupOnePlacedBtn.get(i).setHightlight(EnumQuestionOptionStatus.RIGHT);
				}
			}
		}
		if (isReviewType && displayCorrectAnswer) {
			for (int i = 0; i < groupTwoPlacedBtn.size(); i++) {
				groupTwoPlacedBtn.get(i).setHightlight(EnumQuestionOptionStatus.RIGHT);
			}
			for (int i = 0; i < groupOnePlacedBtn.size(); i++) {
				groupOnePlacedBtn.get(i).setHightlight(EnumQuestionOptionStatus.RIGHT);
			}
		}
		// True only after a reveal, which stops further drags through onOptionTouch.
		resultCalculated = displayCorrectAnswer;

		// Once the result is final, the button switches to continue and every option button is
		// disabled.
		if (quizPlayListener != null && (isAnswerCorrect || displayCorrectAnswer)) {
			quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.TAP_TO_CONTINUE);

			for(int i=0;i<arrOptionsBtnViews.size();++i)
				arrOptionsBtnViews.get(i).setEnabled(false);
		}
		return isAnswerCorrect;
	}
	
	/**
	 * True when every placed option's correct tag equals its current tag, including when the list
	 * is empty.
	 */
	private boolean isSortedCorrectly(ArrayList<MultipleChoiceOptionBtn> arrPlacedOptionBtns) {
		boolean isCorrect = true;
		SortOptionData data;
		for (int i = 0; i < arrPlacedOptionBtns.size(); i++) {
			data = (SortOptionData) arrPlacedOptionBtns.get(i).getTag(R.id.mmcq_tag_option_data);
			if (!data.getCorrectPlacementTag().equals(data.getCurrentPlacedTag())) {
				isCorrect = false;
			}
		}
		return isCorrect;
	}
	
	/**
	 * Marks each placed button: a correct placement is shown as right. A wrong one is shown as
	 * right only in review with a reveal, and as wrong in every other case. Returns whether every
	 * placement was correct.
	 */
	private boolean bindAnswerStatus(ArrayList<MultipleChoiceOptionBtn> arrPlacedOptionBtns, boolean displayCorrectAnswer) {
		boolean isCorrectAnswer = true;
		for (int i = 0; i < arrPlacedOptionBtns.size(); i++) {
			MultipleChoiceOptionBtn optionBtn = arrPlacedOptionBtns.get(i);
			SortOptionData data = (SortOptionData) optionBtn.getTag(R.id.mmcq_tag_option_data);
			if (data.getCorrectPlacementTag().equals(data.getCurrentPlacedTag())) {
				optionBtn.setHightlight(EnumQuestionOptionStatus.RIGHT);
			} else {
				if (displayCorrectAnswer) {
					if (isReviewType) {
						optionBtn.setHightlight(EnumQuestionOptionStatus.RIGHT);
					} else {
						optionBtn.setHightlight(EnumQuestionOptionStatus.WRONG);
					}
				} else {
					if (isReviewType) {
						if (displayCorrectAnswer) {
							optionBtn.setHightlight(EnumQuestionOptionStatus.RIGHT);
						} else {
							optionBtn.setHightlight(EnumQuestionOptionStatus.WRONG);
						}
					} else {
						optionBtn.setHightlight(EnumQuestionOptionStatus.WRONG);
					}
				}
				isCorrectAnswer = false;
			}
		}
		return isCorrectAnswer;
	}
}
