/*
 * Wraps an in-app billing helper in a process-wide singleton that sets up billing, launches
 * purchase flows, queries owned items and reports them to one registered listener. `initiation`
 * loads configuration from string resources and SKU arrays from the listener. It then calls
 * `setupIabHelper`, which starts the helper and queries inventory once setup succeeds. The
 * inventory callback consumes owned consumables and forwards subscriptions and non-consumables to
 * the listener. After a purchase flow returns through `handleInAppResult`, delayed inventory
 * queries and a replay of purchases kept in a local database are posted on a Handler. A step value
 * in SharedPreferences records progress; `sendToBillingApi` reads it, turns it into the reported
 * step and then clears it. `setResultReturnedListener` must be called before `initiation`, or
 * `initiation` logs an error and returns without loading SKUs or starting setup.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IabUtilities {
	/**
	 * using for analytics
	 */
	public static String GA_CATOGORY = "CYIabLibrary";
	public static String GA_UNEXPECTED_SITUATION = "例外";
	public static String GA_ERROR_SITUATION = "エラー";
	public static String GA_VERIFICATION_SITUATION = "検証用";
	public static String GA_BILLING_API = "Billing API";
	public static String GA_RESULT_ERROR = "Unexpected IabResult"; 	// IabResult has unexpected results
	public static String PURCHASE_FINISHED = "onIabPurchaseFinished()";
	/**
	 * Step strings that reach the listener's `OnItemsReturned`: `PURCHASE_FINISHED` for a purchase
	 * just completed, and `PURCHASEDB` for purchases replayed from the local database by
	 * `recoverFromDB`.
	 */
	public static String PURCHASEDB = "purchaseDB";


	/**
	 * used for query all items at local device
	 */
	static String[] mConsumableSkus;
	/**
	 * The SKU arrays are static, so they outlive `destory` and a new instance. They stay null
	 * until `initiation` or `resetConsumableSkus` fills them, and every reader checks for null
	 * first.
	 */
	static String[] mSubscriptionSkus;
	static String[] mNonConsumableSkus;
	
	/**
	 * Request code parsed from a resource. It is passed to both purchase flows and compared in
	 * `handleInAppResult` to tell a cancelled flow apart.
	 */
	static int RC_REQUEST;
	
	private String mPublicKey;
	/**
	 * Set from a resource in `initiation`; until then `Log` calls receive a null tag.
	 */
	private static String TAG;
	/**
	 * Cleared by `destory`, so the next `getUtilitiesObj` builds a fresh object with all instance
	 * fields reset.
	 */
	private static IabUtilities instance;
	private SharedPreferences mPrefs;
	private String mCurrentDeveloperPayload;

	/**
	 * Delays in milliseconds for `postDelayed`, read in `initiation`. If loading fails before a
	 * value is parsed, it stays 0 and that post runs at once.
	 */
	private long firstQueryInterval;
	private long secondQueryInterval;
	private long thirdQueryInterval;
	private long fourthQueryInterval;	

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the singleton.
	 * Delayed queries, consumes and database replays posted here run on that thread.
	 */
	Handler mHandler = new Handler();
	SharedPreferences.Editor mEditor;
	IabHelper mHelper;
	/**
	 * Set to true only inside a successful setup callback. `buyItem` refuses to buy while it is
	 * false, and `setupIabHelper` reuses the helper only when it is true.
	 */
	boolean isSetupFinished = false;
	Context mContext;
	OnResultReturnedListener mResultReturnedListener;

	
	private IabUtilities() {
		
	}

	/**
	 * Lazily created; synchronized so concurrent first callers share one instance.
	 */
	public static synchronized IabUtilities getUtilitiesObj() {
		if (instance == null) {
			instance = new IabUtilities();
		}
		return instance;
	}
	
	//for dumping error messages
	public static void error(String msg){
		// Error and info logging both happen only when `Consts.isDebugable()` returns true.
		if (Consts.isDebugable())
			Log.e(TAG, msg);
	}
	
	//for dumping log messages
	public void log(String msg) {
		if (Consts.isDebugable())
			Log.i(TAG, msg);
	}

	/**
	 * call startQueryInventory() to start IAB process
	 */
	private synchronized void setupIabHelper() {
		log("＃setupIabHelper mHelper = " + mHelper);
		// An already set-up helper is reused and only re-queried. Otherwise a new helper is
		// created, and on failure only a log is written, leaving `isSetupFinished` false.
		if (mHelper != null && isSetupFinished) {
			startQueryInventory();
		} else {
			// The database replay runs on its own thread, at the same time as setup, because
			// `recoverFromDB` sleeps 3 s after each purchase it resends.
			new Thread(new Runnable() {
				@Override
				public void run() {
					log("#setupIabHelper call recoverFromDB()");
					recoverFromDB(Consts.INAPP_STEP7);
				}
			}).start();

			mHelper = new IabHelper(mContext, mPublicKey);
			if(Consts.isDebugable()){
				mHelper.enableDebugLogging(true);
			}

			log("＃setupIabHelper mHelper.startSetup()");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					log("Setup finished.");
					if (!result.isSuccess()) {
						// Oh boy. An error has occurred.
						// fail to start setup
						error("#setupIabHelper() Problem setting up in-app billing, result = " + result);
					} else if (mHelper != null) {
						// Setup successful. Querying inventory.
						log("Setup successful. Querying inventory.");
						// The flag is set and step 1 is recorded before the query starts, so a
						// purchase reported afterwards carries at least this step.
						isSetupFinished = true;
						// update steps
						mEditor.putString(
								Consts.INAPP_STEP_INDEX, Consts.INAPP_STEP1)
								.commit();

						startQueryInventory();
					}
				}
			});
		}
	}
	
	// Get allConsumable && All non-Consumable Items
	final void startQueryInventory() {
		// Both checks guard against `destory`, which nulls the helper and the inventory listener.
		// An `IllegalStateException` from the helper is only logged, and the query is not retried.
		if (mHelper == null) {
			error("#startQueryInventory mHelper is null");
            return;
		} else if (mGotInventoryListener == null){
			error("#startQueryInventory mGotInventoryListener is null");
			return;
		} else {
			try {
				mHelper.queryInventoryAsync(mGotInventoryListener);
			} catch (IllegalStateException e) {
				error("#startQueryInventory failed IllegalStateException: " + e.getMessage());
				return;
			}
		}
	}

	public void setResultReturnedListener(OnResultReturnedListener listener) {
		mResultReturnedListener = listener;
	}

	/**
	 * Nothing is launched unless setup has finished.
	 */
	public void buyItem(final Activity activity, final String sku, final String developerPayload) {
		log("try to buy item with sku: " + sku + " payload: " + developerPayload);
		mCurrentDeveloperPayload = developerPayload;
		if (!isSetupFinished) {
			error("#buyItem() isSetupFinished == false. Try to re setup later");
			//TODO decide how to react here. dose necessary explanation
		} else {

			Long currentTimestamp = System.currentTimeMillis();
			Long previousTimeStamp = mPrefs.getLong(Consts.INAPP_LAST_TAPPED_TIMESTAMP, 0);
			// The last accepted tap time is kept in preferences and defaults to 0, so the first
			// tap is always accepted. A rejected tap does not move it: taps at 10000, 10600 and
			// 11100 ms give 600 ms (ignored) and then 1100 ms (accepted, measured from 10000).
			if (currentTimestamp - previousTimeStamp < 1000) {
				// TODO decide how to react here. does necessary explanation
				error("#buyItem() try to buy items within 1s. Ignore the latter request");
				// timeStamp of last buy item tap doesn't update
			} else {
				mEditor.putLong(Consts.INAPP_LAST_TAPPED_TIMESTAMP,
						currentTimestamp).commit();

				try {
					// Subscriptions are matched first, and both other kinds use the normal flow. A
					// SKU in none of the three arrays is only logged.
					if (mSubscriptionSkus != null && Arrays.asList(mSubscriptionSkus).contains(sku)){
						log("try to buy subscription item: " + sku);
						mHelper.launchSubscriptionPurchaseFlow(activity, sku, RC_REQUEST,
								mPurchaseFinishedListener, developerPayload);
					} else if ((mConsumableSkus != null && Arrays.asList(mConsumableSkus).contains(sku)) || (mNonConsumableSkus != null && Arrays.asList(mNonConsumableSkus).contains(sku))) {
						mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST,
								mPurchaseFinishedListener, developerPayload);
					} else {
						error("#buyItem() invalid item: " + sku);
					}
				} catch (Exception e) {
					// Any exception from launching disposes the helper, builds a new one, sets it
					// up again and launches once more. In this retry, any SKU not in the
					// subscription array goes to `launchPurchaseFlow`.
					error("launchPurchaseFlow failed with exception: " + e.getMessage());
					// dispose first
					if (mHelper != null) {
						mHelper.dispose();
					}
					mHelper = new IabHelper(mContext, mPublicKey);
					if (Consts.isDebugable()) {
						mHelper.enableDebugLogging(true);
					}
					
					// try again
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							log("Resetup finished.");
							if (!result.isSuccess()) {
								// Oh boy. An error has occurred.
								// fail to start setup
								error("#buyItem() Problem resetting up in-app billing: "
										+ result);
							} else if (mHelper != null) {
								log("Resetup successful. Try to buy again");
								isSetupFinished = true;
								// try to buy again
								if (mSubscriptionSkus != null
										&& Arrays.asList(mSubscriptionSkus).contains(sku)) {
									log("try to buy subscription item: "
											+ sku);
									mHelper.launchSubscriptionPurchaseFlow(
											activity, sku, RC_REQUEST,
											mPurchaseFinishedListener,
											developerPayload);
								} else {
									mHelper.launchPurchaseFlow(activity, sku,
											RC_REQUEST,
											mPurchaseFinishedListener,
											developerPayload);
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * clear all instance variable and destroy Iab helper
	 *
	 */
	public void destory() {
		// Listeners, helper, context and instance are cleared, so later `startQueryInventory`
		// calls on this object return early. The static SKU arrays, `TAG`, `RC_REQUEST` and
		// `mResultReturnedListener` are kept.
		log("#destroy()");
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
		mGotInventoryListener = null;
		mPurchaseFinishedListener = null;
		mConsumeFinishedListener = null;
		mContext = null;
		instance = null;
	}

	/**
	 * get the price of items 
	 * throw RemoteException and JSONException
	 * @return Map<Id, Price>
	 * @throws RemoteException
	 * @throws JSONException
	 */
	public Map getSkuPrice(String sku) throws RemoteException, JSONException {
		// Delegates to the helper, so `mHelper` must already be set by `initiation` or
		// `initIfNecessary`.
		return mHelper.getItemPrice(sku);
	}

	/**
	 * call when getting onActivityResult() event 
	 * @return boolean
	 */
	public boolean handleInAppResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		// Step 2 is written for every activity result, before the helper is checked.
		mEditor.putString(Consts.INAPP_STEP_INDEX, Consts.INAPP_STEP2).commit();

		if (mHelper != null) {
			boolean handled = false;
			// Pass on the activity result to the helper for handling
			if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
				log("onActivityResult handled by IABUtil.");
				handled = true;
			}

			// A result code of 0 for our request code is treated as a cancelled order, and nothing
			// is scheduled. Only the other branch returns the helper's handled flag; every
			// remaining path returns false.
			if (resultCode == 0 && requestCode == RC_REQUEST) {
				log("#handleInAppResult user cancel the order. No need to query inventory");
			} else {
				// remember when the flow returned, then query inventory and recover from db later on
				Long currentTimeStampMs = System.currentTimeMillis();
				// Stored in whole seconds so `sendToBillingApi` can report elapsed seconds; 5250
				// ms becomes 5.
				Long currentTimeStampSecond = currentTimeStampMs / 1000;
				mEditor.putLong(Consts.INAPP_START_TIMESTAMP, currentTimeStampSecond).commit();
				
				Runnable queryInventory = new Runnable() {
					
					@Override
					public void run() {
						log("#onActivityResult call startQueryInventory()");
						mEditor.putString(Consts.INAPP_STEP_INDEX, Consts.INAPP_STEP4).commit();
						startQueryInventory();
					}
				};
				// Each `postDelayed` delay counts from this moment, not from the previous post, so
				// the three intervals are offsets from now. The same runnable, which writes step 4
				// and queries inventory, is posted three times.
				mHandler.postDelayed(queryInventory, firstQueryInterval);
				mHandler.postDelayed(queryInventory, secondQueryInterval);
				mHandler.postDelayed(queryInventory, thirdQueryInterval);
				
				Runnable recoverFromDB = new Runnable() {
					
					@Override
					public void run() {
						log("#onActivityResult call recoverFromDB()");
								recoverFromDB(Consts.INAPP_STEP8);							
					}
				}; 
				// After the last offset, purchases from the local database that have not been
				// marked as sent are replayed with step 8.
				mHandler.postDelayed(recoverFromDB, fourthQueryInterval);
				return handled;
			}
		}
		return false;
	}
	
	/**
	 * load configurations from resources and set up the iab helper
	 * @param context could be activity or application
	 */
	public synchronized void initiation(Context context) {	
		// Keeps the application context rather than the passed Activity, so the singleton holds no
		// Activity.
		mContext = context.getApplicationContext();

		mPrefs = context.getSharedPreferences(Consts.SP_FILE_NAME,
				Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();

		// Every resource is looked up by name through `getIdentifier`. A missing resource or an
		// unparsable number lands in the catch, and setup still runs with whatever values were
		// loaded before the failure.
		try {
			// load configurations from strings.xml
			Resources resources = context.getResources();
			mPublicKey = context.getString(resources.getIdentifier("iab_base64EncodedPublicKey","string", context.getPackageName()));
			TAG = context.getString(resources.getIdentifier("iab_TAG", "string",context.getPackageName()));
			RC_REQUEST = Integer.parseInt(context.getString(resources.getIdentifier("iab_RC_REQUEST", "string",context.getPackageName())));
			// get post interval for query
			firstQueryInterval = Long.parseLong(context.getString(resources.getIdentifier("iab_first_query", "string",context.getPackageName())));
			secondQueryInterval = Long.parseLong(context.getString(resources.getIdentifier("iab_second_query", "string",context.getPackageName())));
			thirdQueryInterval = Long.parseLong(context.getString(resources.getIdentifier("iab_third_query", "string",context.getPackageName())));
			// get post interval for recovering from db
			fourthQueryInterval = Long.parseLong(context.getString(resources.getIdentifier("iab_fourth_query", "string",context.getPackageName())));
			
			// get items list
			if (mResultReturnedListener == null) {
				error("#mResultReturnedListener mResultReturnedListener == null");
				// Returning here skips `setupIabHelper` too, so no helper is created.
				return;
			}
			mConsumableSkus = mResultReturnedListener.getAllConsumableSkus();
			mNonConsumableSkus = mResultReturnedListener.getAllNonConsumableSkus();
			mSubscriptionSkus = mResultReturnedListener.getAllSubscriptionSkus();
		} catch (Exception e) {
			error("failed to get configurations from xml. Message: " + e.getMessage());
		}

		setupIabHelper();
	}

	/**
	 * call this method if don't setup the initiation with activity at beginning. iab helper will be initiated later on
	 * @param context
	 */
	public synchronized void initIfNecessary(Context context) {
		
		// Acts only when no helper exists. Unlike `setupIabHelper`, it neither queries inventory
		// nor replays the database on success; it only marks setup finished. An existing
		// `mContext` is kept, and otherwise the given context is stored as passed.
		if (mHelper == null) {
			isSetupFinished = false;

			if (mContext == null) {
				mContext = context;
			}

			// create helper
			mHelper = new IabHelper(mContext, mPublicKey);
			if(Consts.isDebugable()){
				mHelper.enableDebugLogging(true);
			}

			//start set up
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh boy. An error has occurred.
						// fail to start setup
						error("#initIfNecessary() Problem setting up in-app billing, result = "
								+ result);
					} else if (mHelper != null) {
						// Setup successful.
						isSetupFinished = true;
					}
				}
			});
		}
	}
	
	/**
	 * Forwards the purchase with `INAPP_SET_STEP_BY_SHPRE`, so the reported step comes from
	 * preferences. This happens on success and also on failure when a purchase is present. With no
	 * purchase, only the reason is logged.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			log("onConsumeFinished(). Purchase = " + purchase + ", result = " + result);
			if ((result != null && result.isSuccess())) {
				log("Consumption successful. Provisioning.");
				sendToBillingApi(purchase, Consts.INAPP_SET_STEP_BY_SHPRE);
			} else {
				if (purchase != null){
					error("#onConsumeFinished(Purchase purchase, IabResult result) result is not success but purchase info is not null. still try to sendApi");
					sendToBillingApi(purchase, Consts.INAPP_SET_STEP_BY_SHPRE);
				} else {
					if (result == null) {
						error("#onConsumeFinished(Purchase purchase, IabResult result) both result and purchase are null");
		            } else {
		            	error("#onConsumeFinished(Purchase purchase, IabResult result) purchase is null" + " and result.getMessage(): " + result.getMessage() + " result.getResponse(): " + result.getResponse());
		            }
				}
			}
		}
	};
	
	/**
	 * Runs after each `queryInventoryAsync` call. A failed query, or any null among helper, result
	 * listener or consume listener, ends processing with only a log.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			log("Query inventory finished.");
			if (result.isFailure()) {
				error("#onQueryInventoryFinished() Failed to query inventory, result = " + result);
				return;
			}

			log("Query inventory was successful.");
			if (mHelper == null) {
				error("#onQueryInventoryFinished(IabResult result, Inventory inventory) mHelper is null");
				return;
			} else if (mResultReturnedListener == null) {
				error("#onIabPurchaseFinished mResultReturnedListener is null");
				return;
			} else if (mConsumeFinishedListener == null) {
				error("#onQueryInventoryFinished(IabResult result, Inventory inventory) mConsumeFinishedListener is null");
				return;
			}

			// one flag for all item kinds, it stays set once any purchased item is found
			boolean hasPurchase = false;
			if (mSubscriptionSkus != null && mSubscriptionSkus.length != 0) {
				log("there are subscription items in this app.");
				// The four lists are index-aligned, one entry per owned subscription: its SKU, its
				// token, its developer payload and its purchase state as a string.
				ArrayList<String> inappDataSignatures = new ArrayList<String>();
				ArrayList<String> inappSignatures = new ArrayList<String>();
				ArrayList<String> developerPayloads = new ArrayList<String>();
				ArrayList<String> purchaseStates = new ArrayList<String>();
				// check purchased subscription
				for (String sku: mSubscriptionSkus){
					if (inventory.hasPurchase(sku)){
						hasPurchase = true;
						inappDataSignatures.add(sku);
						inappSignatures.add(inventory.getPurchase(sku).getToken());
						developerPayloads.add(inventory.getPurchase(sku).getDeveloperPayload());
						purchaseStates.add(inventory.getPurchase(sku).getPurchaseState() + "");
						log("found purchased subscription item: " + sku + " with token: " + inventory.getPurchase(sku).getToken() + " developerPlaylod: " + inventory.getPurchase(sku).getDeveloperPayload() + " purchaseStates: " + inventory.getPurchase(sku).getPurchaseState());
					}
				}
				// Because subscriptions are checked first, this branch reflects subscriptions
				// only. The later consumable and non-consumable checks see a flag that a
				// subscription may already have set.
				if (!hasPurchase) {
					log("no purchased subscription item found");
				} else {
					mResultReturnedListener.OnSubscriptionReturned(inappDataSignatures,
							inappSignatures, developerPayloads, purchaseStates);
				}
			}

			if (mConsumableSkus != null && mConsumableSkus.length != 0) {
				// get consumable subscription info and consume it to let it can be purchased again.
				log("there are consumable items in this app.");
				for (String sku : mConsumableSkus) {
					if (inventory.hasPurchase(sku)){
						hasPurchase = true;
						log("found purchased consumable item, sku = " + sku);
						try {
							// Each owned consumable is consumed asynchronously, and its completion
							// reaches `mConsumeFinishedListener` and then `sendToBillingApi`. The
							// per-SKU catch lets the loop continue after a failure.
							mHelper.consumeAsync(inventory.getPurchase(sku),
									mConsumeFinishedListener);
						} catch (IllegalStateException e) {
							error("#onQueryInventoryFinished(IabResult result, Inventory inventory) IllegalStateException, e = " + e.getMessage());
						}
					}
				}
				if (!hasPurchase) {
					log("no purchased consumable item found");
				}
			}

			if (mNonConsumableSkus != null && mNonConsumableSkus.length != 0) {
				log("there are non-consumable items in this app.");
				for (String sku : mNonConsumableSkus) {
					if (inventory.hasPurchase(sku)){
						hasPurchase = true;
						log("found purchased non-consumable item, sku = " + sku);
						// TODO check if this non-consumable item has already been uploaded before
						mResultReturnedListener.OnNonConsumableItemsReturned(inventory.getPurchase(sku), "#onQueryInventoryFinished()");
					}
				}
				// The null callback fires only when nothing of any kind was found. With one owned
				// subscription and no owned non-consumable, it is not sent.
				if (!hasPurchase) {
					log("no purchased non-consumable item found");
					mResultReturnedListener.OnNonConsumableItemsReturned(null, "#onQueryInventoryFinished() no purchased non-consumable item found");
				} else {
					return;
				}
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			log("#onIabPurchaseFinished. " + result + ", purchase: " + purchase);
			
			// Failed flows and any purchase state other than 0 end here without telling the
			// listener.
			if (result.isFailure()) {
				log("Error purchasing. result is failure. result: " + result);
				return;
			}
			if (purchase.getPurchaseState() != 0){
				return;
			}

			// Routing mirrors `buyItem`. A SKU in neither the subscription nor the non-consumable
			// array is handled as a consumable.
			if (mSubscriptionSkus != null && Arrays.asList(mSubscriptionSkus).contains(purchase.getSku())) {
				log("found subscription: " + purchase.getSku());
				if (mResultReturnedListener == null) {
					error("#onIabPurchaseFinished mResultReturnedListener is null");
					return;
				}
				// A single subscription is reported through the same four parallel lists the
				// inventory query uses.
				ArrayList<String> inappDataSignatures = new ArrayList<String>();
				ArrayList<String> inappSignatures = new ArrayList<String>();
				ArrayList<String> developerPayLoads = new ArrayList<String>();
				ArrayList<String> purchaseStates = new ArrayList<String>();
				// TODO verify development payload
				inappDataSignatures.add(purchase.getSku());
				inappSignatures.add(purchase.getToken());
				developerPayLoads.add(purchase.getDeveloperPayload());
				purchaseStates.add(purchase.getPurchaseState() + "");
				mResultReturnedListener.OnSubscriptionReturned(inappDataSignatures, inappSignatures, developerPayLoads, purchaseStates);
			} else if (mNonConsumableSkus != null && Arrays.asList(mNonConsumableSkus).contains(purchase.getSku())) {
				log("founc non-consumable item: " + purchase.getSku());
				if (mResultReturnedListener == null) {
					error("#onIabPurchaseFinished mResultReturnedListener is null");
					return;
				}
				mResultReturnedListener.OnNonConsumableItemsReturned(purchase, "#onIabPurchaseFinished()");
			} else {
				// consumable item
				PurchaseManager.addTransaction(mContext, purchase);
				// updtae steps
				mEditor.putString(Consts.INAPP_STEP_INDEX, Consts.INAPP_STEP3).commit();

				if (mResultReturnedListener == null) {
					error("#onIabPurchaseFinished mResultReturnedListener is null");
					return;
				}
				mResultReturnedListener.OnItemsReturned(purchase, PURCHASE_FINISHED);

				// consume the item after a delay
				if (mHelper == null) {
					error("#onIabPurchaseFinished(IabResult result, Purchase purchase) mHelper is null");
					return;
				}
				if (mConsumeFinishedListener == null) {
					error("#onIabPurchaseFinished(IabResult result, Purchase purchase) mConsumeFinishedListener is null");
					// still calls consumeAsync() below, don't return
				}
				// The consume runs 3000 ms later on `mHandler`'s thread. `mHelper` and
				// `mConsumeFinishedListener` are read when it runs, not when it is posted.
				Runnable consume = new Runnable() {
					
					@Override
					public void run() {
						try {
							log("#onIabPurchaseFinished.consumeAsync()");
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						} catch (IllegalStateException e) {
							error("#onIabPurchaseFinished.consumeAsync() IllegalStateException: " + e.getMessage());
						}
					}
				};
				mHandler.postDelayed(consume, 3000);				
			}
		}
	};

	/**
	 * store the purchase and hand it with its step to the listener
	 */
	final synchronized void sendToBillingApi(final Purchase purchase, String setStep) {
		// store all user purchased item to local sqlite db
		PurchaseManager.addTransaction(mContext, purchase);
		final String baseParams = String.format("bid=%s&receipt=%s", purchase.getDeveloperPayload(), purchase.getOrderId());
		log("#sendToBillingApi(). baseParams = " + baseParams);

		log("#sendToBillingApi() step = " + setStep);
		// The stored step replaces the marker, falling back to "get_step_index_error". For step 4,
		// it becomes the seconds since the stored start: a start of 100 s and a current time of
		// 142 s report "42". A missing start reports "get_start_ts_error".
		if (setStep.equals(Consts.INAPP_SET_STEP_BY_SHPRE)) {
			setStep = mPrefs.getString(Consts.INAPP_STEP_INDEX, "get_step_index_error");
			log("#sendToBillingApi() step is read_from_prefs, step = " + setStep);			
			
			if (setStep.equals(Consts.INAPP_STEP4)) {
				Long startTimestamp = mPrefs.getLong(Consts.INAPP_START_TIMESTAMP, 0);
				if (startTimestamp == 0) {
					setStep = "get_start_ts_error" ;
					log("#sendBillingLog()　s3: " + setStep);
				} else {
					Long currentTimestamp = System.currentTimeMillis();
					Long currentTimestampSeconds = currentTimestamp / 1000;
					setStep = ((Long)(currentTimestampSeconds - startTimestamp)).toString();
					log("#sendToBillingApi()　time past = " + setStep + "s");
				}
			}
		}
		log("#sendToBillingApi() step to send : " + setStep);
		
		// clear stored steps
		mPrefs.edit().remove(Consts.INAPP_STEP_INDEX).commit();
		mPrefs.edit().remove(Consts.INAPP_START_TIMESTAMP).commit();
		
		if (mResultReturnedListener == null) {
			error("#mResultReturnedListener mResultReturnedListener == null");
			// should not happen
			return;
		}
		mResultReturnedListener.OnItemsReturned(purchase, setStep);
	}

	/**
	 * query all purchased items from sqlite db
	 */
	public void recoverFromDB(String recoverStep) {
		if (mContext == null) {
			error("#recoverFromDB() mContext is null");
		} else {
			List<Purchase> purchasedItemInDB = PurchaseManager
					.getAllTransaction(mContext);

			if (purchasedItemInDB != null) {
				int size = purchasedItemInDB.size();
				for (int i = 0; i < size; i++) {
					Purchase purchase = purchasedItemInDB.get(i);
					if (purchase != null) {
						String orderId = purchase.getOrderId();
						String developerPayload = purchase.getDeveloperPayload();
						if (orderId != null && developerPayload != null) {
							// check if this items are uploaded before
							if (!mPrefs.getBoolean(orderId, false)){
								sendToBillingApi(purchase, PURCHASEDB);
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									
								}
							} else {
								log("recoverFromDB() status: handled orderId: " + orderId);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Callbacks of the single result listener. The three getters supply the SKU arrays read by
	 * `initiation` and `resetConsumableSkus`. The step given to `OnItemsReturned` is a stored
	 * step, `PURCHASE_FINISHED`, `PURCHASEDB`, elapsed seconds or an error marker.
	 */
	public interface OnResultReturnedListener {
		
		public void OnSubscriptionReturned(ArrayList<String> items, ArrayList<String> token, ArrayList<String> payload, ArrayList<String> stats);

		public void OnItemsReturned(Purchase purchase, String setStep);

		public void OnNonConsumableItemsReturned(Purchase purchase, String setStep);
		
		public String[] getAllConsumableSkus();

		public String[] getAllSubscriptionSkus();

		public String[] getAllNonConsumableSkus();
	}
	
	/**
	 * Reads the helper's field directly; returns false until a helper exists.
	 */
	public boolean isSubscriptionSupported() {
		if (mHelper != null) {
			return mHelper.mSubscriptionsSupported;
		} else {
			return false;
		}
	}
	
	/**
	 * update shared_pref value
	 * @param key
	 */
	public void updateSharedPref(String key){
		// Writes true under the key. When the key is an order id, `recoverFromDB` stops resending
		// that purchase.
		mEditor.putBoolean(key, true).commit();
	}
	
	//reload consumable items from the listener
	public synchronized void resetConsumableSkus() {
		if (mResultReturnedListener == null) {
			error("#mResultReturnedListener mResultReturnedListener == null");
			return;
		}
		// Only the consumable array is refreshed; the other two keep their `initiation` values.
		// Later `buyItem` routing and inventory consumption use the new array.
		mConsumableSkus = mResultReturnedListener.getAllConsumableSkus();
		log("#resetConsumableSkus");
	}
}
